/*
 * XStream reads the element's text content into the text field through ToAttributedValueConverter,
 * so the result code comes back as a string from getText.
 */
package cn.mireno.milk.modle;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.io.Serializable;

/**
 * 验证结果 &lt;success&gt;200&lt;/success&gt;, 元素文本即结果码
 */
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "text" })
public class SuccessInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String text;

	public String getText() {
		return text;
	}

}

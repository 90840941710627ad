/*
 * XStream mapping for a milk root element. userid is read from an attribute on that element, and
 * success is read from a child element named success. Both are exposed through plain getters and
 * setters.
 */
package cn.mireno.milk.modle;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("milk")
public class AuthInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	@XStreamAsAttribute
	private String userid;
	@XStreamAlias("success")
	private SuccessInfo success;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public SuccessInfo getSuccess() {
		return success;
	}

	public void setSuccess(SuccessInfo success) {
		this.success = success;
	}

}

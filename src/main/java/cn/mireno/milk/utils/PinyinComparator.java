/*
 * Sorts contacts by pinYinName in three groups: "!" first, "#" last, and every other value in
 * between. Values in the same group are ordered by String.compareTo, which compares Unicode values
 * character by character.
 */
package cn.mireno.milk.utils;

import java.util.Comparator;

import cn.mireno.milk.modle.ContactBean;

/**
 * 联系人按拼音首字母排序："!"(站长)在最前，"#"在最后
 */
public class PinyinComparator implements Comparator<ContactBean> {

	@Override
	public int compare(ContactBean o1, ContactBean o2) {
		int r1 = rank(o1.pinYinName);
		int r2 = rank(o2.pinYinName);
		if (r1 != r2) {
			// Ranks are only 0 to 2, so this subtraction cannot overflow.
			return r1 - r2;
		}
		return o1.pinYinName.compareTo(o2.pinYinName);
	}

	/**
	 * 逻辑描述: "!"排第一组，"#"排最后一组，其他居中
	 */
	static int rank(String letter) {
		// For example, "!" ranks 0, "A" ranks 1 and "#" ranks 2.
		if ("!".equals(letter)) {
			return 0;
		}
		if ("#".equals(letter)) {
			return 2;
		}
		return 1;
	}
}

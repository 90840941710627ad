package cn.mireno.milk.utils;

import java.util.Comparator;

import cn.mireno.milk.modle.EmployBean;

/**
 * 员工按拼音首字母排序，"#"在最后
 */
public class EmployPinyinComparator implements Comparator<EmployBean> {

	@Override
	public int compare(EmployBean o1, EmployBean o2) {
		int r1 = PinyinComparator.rank(o1.pinYinName);
		int r2 = PinyinComparator.rank(o2.pinYinName);
		if (r1 != r2) {
			return r1 - r2;
		}
		return o1.pinYinName.compareTo(o2.pinYinName);
	}
}

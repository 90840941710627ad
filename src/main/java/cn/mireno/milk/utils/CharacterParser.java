/*
 * Converts Chinese text to pinyin with pinyin4j through one shared output format. getInstance
 * lazily builds the single instance, and its constructor fixes the format to lowercase, toneless
 * readings that write ü as v. getSelling then walks the string one char at a time. It replaces
 * each char that pinyin4j can read with that char's first reading and copies every other char
 * unchanged.
 */
package cn.mireno.milk.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(基于pinyin4j)
 */
public class CharacterParser {

	private static CharacterParser mInstance;

	private HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 逻辑描述: 获取实例
	 */
	public static synchronized CharacterParser getInstance() {
		if (mInstance == null) {
			mInstance = new CharacterParser();
		}
		return mInstance;
	}

	/**
	 * 逻辑描述: 把字符串中的汉字转换成小写全拼，其他字符原样保留
	 * 
	 * @param chs
	 *            字符串
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// chs must not be null; an empty string returns "".
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// For a char with several readings, only index 0 is kept. A null or empty array, which
			// is what a letter or digit gives, or a caught format error, keeps the char itself, so
			// "A张" becomes "Azhang".
			if (pinyins != null && pinyins.length > 0) {
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}

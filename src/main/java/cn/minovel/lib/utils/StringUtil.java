package cn.minovel.lib.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 逻辑描述: 判断字符串是否为 null 或空串
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 逻辑描述: 比较两个字符串(可为 null)
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}

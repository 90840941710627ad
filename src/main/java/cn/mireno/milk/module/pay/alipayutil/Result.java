/*
 * Parses Alipay's raw result of the form key={...};key={...} into resultStatus and result. Each
 * stays an empty string when its key is absent or the input is null.
 */
package cn.mireno.milk.module.pay.alipayutil;

/**
 * 支付宝返回结果：resultStatus={..};memo={..};result={..}
 */
public class Result {

	private String resultStatus = "";
	private String result = "";

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getContent(rawResult, "resultStatus=");
		result = getContent(rawResult, "result=");
	}

	// 取 key={...} 中大括号里的内容，找不到时为 ""
	private static String getContent(String src, String key) {
		int start = src.indexOf(key + "{");
		if (start < 0) {
			return "";
		}
		// Example: for resultStatus={9000};result={ok}, start moves past "resultStatus={" and the
		// first "};" after it ends the value, giving 9000. The last field has no "};", so its
		// value runs to the final "}".
		start += key.length() + 1;
		int end = src.lastIndexOf("}");
		int next = src.indexOf("};", start);
		if (next >= 0) {
			end = next;
		}
		return end >= start ? src.substring(start, end) : "";
	}

	/** 9000 为支付成功 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultStr() {
		return result;
	}
}

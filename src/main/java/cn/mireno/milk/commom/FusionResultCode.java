/*
 * Maps numeric server result codes to string resource ids and turns a code into display text,
 * falling back to a not-found string for unknown codes. The map is filled once in a static
 * initializer and only read afterwards.
 */
package cn.mireno.milk.commom;

import android.content.Context;

import cn.minovel.lib.common.BaseActionResultCode;
import cn.mireno.milk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 结果码定义
 * 
 * 
 */
public final class FusionResultCode {

	public interface WebServiceResultCode {

		/**
		 * webservice soap响应错误
		 */
		public static final int SOAP_FAULT = 50001;
	}

	public interface BizResultCode {

		/**
		 * 非登录，不能使用此功能
		 */
		public static final int LOGIN_NULL = 50001;
	}

	/**
	 * 结果码管理
	 * 
	 * 
	 */
	public static final class ActionResultCode implements
			BaseActionResultCode, WebServiceResultCode, BizResultCode {

		private static final Map<Integer, Integer> RESULT_CODE_MAP = new HashMap<Integer, Integer>();

		static {

			RESULT_CODE_MAP.put(200,
					R.string.action_result_code_200001);

			RESULT_CODE_MAP.put(4001, R.string.action_result_code_4001);
			RESULT_CODE_MAP.put(4002, R.string.action_result_code_4002);
			RESULT_CODE_MAP.put(4003, R.string.action_result_code_4003);
			RESULT_CODE_MAP.put(4004, R.string.action_result_code_4004);
			RESULT_CODE_MAP.put(4005, R.string.action_result_code_4005);
			RESULT_CODE_MAP.put(4006, R.string.action_result_code_4006);
			RESULT_CODE_MAP.put(4007, R.string.action_result_code_4007);

			// Key 50001 is also the value of BizResultCode.LOGIN_NULL, so that code resolves to
			// the same soap fault text.
			RESULT_CODE_MAP.put(WebServiceResultCode.SOAP_FAULT,
					R.string.action_result_code_soap_fault);

		}

		/**
		 * 逻辑描述: 根据结果码获取描述
		 * 
		 * @param context
		 *            上下文实例
		 * @param resultCode
		 *            结果码
		 * @return 结果码描述
		 */
		public static String getResultCodeText(Context context, int resultCode) {
			String result;
			// The int is boxed for the lookup; for example, 4003 returns the 4003 string, while
			// 9999 returns the not-found string.
			if (RESULT_CODE_MAP.containsKey(resultCode)) {
				result = context.getResources().getString(
						RESULT_CODE_MAP.get(resultCode));
			} else {
				result = context.getResources().getString(
						R.string.action_result_code_not_found);
			}
			return result;
		}
	}
}

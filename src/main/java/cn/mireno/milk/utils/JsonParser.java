/*
 * Maps JSON text to typed objects with one shared Gson instance, held in a lazily created
 * singleton. Errors are turned into null or skipped elements instead of exceptions.
 */
package cn.mireno.milk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.google.gson.Gson;

/**
 * JSON解析类(Gson)
 */
public class JsonParser {

	private static JsonParser mInstance;

	/**
	 * One Gson instance is reused for every conversion.
	 */
	private Gson gson = new Gson();

	private JsonParser() {
	}

	/**
	 * 逻辑描述: 获取实例
	 */
	public static synchronized JsonParser getInstance() {
		if (mInstance == null) {
			mInstance = new JsonParser();
		}
		return mInstance;
	}

	/**
	 * 逻辑描述: 把json字符串转换成对象，解析失败返回null
	 * 
	 * @param json
	 *            json字符串
	 * @param cls
	 *            对象类型
	 */
	public <T> T revertJsonToObj(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 逻辑描述: 把json数组转换成对象列表
	 * 
	 * @param array
	 *            json数组
	 * @param cls
	 *            对象类型
	 */
	public <T> List<T> revertJsonToObjList(JSONArray array, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			// Each element is turned back into text and parsed on its own. Elements that fail or
			// parse to null are dropped, so the list can be shorter than the array.
			T obj = revertJsonToObj(String.valueOf(array.opt(i)), cls);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list;
	}
}

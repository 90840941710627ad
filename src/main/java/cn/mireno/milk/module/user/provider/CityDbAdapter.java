/*
 * Stores and loads city rows at MilkUriField.CITY_URI through the shared ContentResolver held by a
 * single lazily created instance. Every write is built by setValues from a CityBean's id, name,
 * code and provincecode. Every read turns the current cursor row back into a CityBean with
 * parseToModel. queryCityByKeys is the child lookup, returning the cities whose provincecode
 * equals the given code. Lookups swallow and log exceptions and return null, false or "", while
 * insertCity and updateCity let resolver exceptions propagate.
 */
package cn.mireno.milk.module.user.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.DbAdapterUtil;
import cn.mireno.milk.db.provider.MilkUriField;
import cn.mireno.milk.modle.CityBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CityDbAdapter {
	
	private static final String TAG = "CityDbAdapter";
	
	/**
	 * Set once in the constructor from the first caller's Context and used by every query, insert
	 * and update below.
	 */
	private ContentResolver mContentResolver;

	private static CityDbAdapter sSingleton = null;
	
	private CityDbAdapter(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * The lock on the class makes creation happen once even under concurrent calls. After that,
	 * the Context argument is ignored and the first instance is returned.
	 */
	public synchronized static CityDbAdapter getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new CityDbAdapter(context);
		}
		return sSingleton;
	}

	/**
	 * 插入一个城市数据
	 * 
	 * @param cBean
	 *            城市实体
	 * @return URI 返回插入的URI
	 */
	public Uri insertCity(CityBean cBean) {
		// Writes the bean's own id along with its other fields and returns the provider's Uri for
		// the inserted row.
		Uri uri = mContentResolver.insert(MilkUriField.CITY_URI, setValues(cBean));
		return uri;
	}

	/**
	 * 批量插入城市数据
	 * 
	 * @param gList
	 *            城市列表
	 * @return ContentProviderResult 返回执行后的结果
	 */
	public ContentProviderResult[] batchInsertCity(List<CityBean> gList) {
		ContentProviderResult[] results = null;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Builds one insert per CityBean, keeping list order, so result index i belongs to gList
		// element i.
		Iterator<CityBean> iter = gList.iterator();
		while (iter.hasNext()) {
			CityBean bean = iter.next();
			ContentProviderOperation op = ContentProviderOperation.newInsert(MilkUriField.CITY_URI)
					.withValues(setValues(bean)).build();
			operations.add(op);
		}

		try {
			// Sends the whole list in one applyBatch to MilkUriField.AUTHORITY. Either batch
			// exception is logged and turns into a null return instead of being thrown.
			results = mContentResolver.applyBatch(MilkUriField.AUTHORITY, operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "batchInsertAdvert Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ", e);
		}

		return results;
	}

	/**
	 * 根据id获取城市信息
	 * @param cid
	 * @return 城市信息，查不到时为null
	 */
	public CityBean queryCityById(int cid) {
		CityBean info = null;
		Cursor cursor = null;
		try {
			String selection = "id" + "=?";
			// The int id is bound as text, for example 7 becomes "7".
			String[] selectionArgs = { String.valueOf(cid) };

			cursor = mContentResolver.query(MilkUriField.CITY_URI, null, selection, selectionArgs,
					null);

			// moveToFirst is false for an empty result, which leaves info as null. Only the first
			// match is turned into a bean.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				info = parseToModel(cursor);
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryCityById", e);
		} finally {
			// Closing in finally releases the cursor even if parsing or the query throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return info;
	}

	/**
	 * <P>函数名称: isExistCity </P>
	 * <P>功能说明: 检查城市id是否存在城市表 </P>
	 */
	public boolean isExistCity(String cid) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// Asks only for the id column, since only the existence of a row is tested. The cid
			// string is bound as given.
			cursor = mContentResolver.query(MilkUriField.CITY_URI, new String[] { "id" },
					"id" + "=?", new String[] { cid }, null);
			// Any matching row gives true. An exception during the query is logged and returns
			// false, the same as not found.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				result = true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isExistCity", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 更新城市信息
	 * 
	 * @param bean
	 *            城市数据
	 * @return 返回影响的行数
	 */
	public int updateCity(CityBean bean) {
		String selection = "id" + "=?";
		// Selects by the bean's id and overwrites id, name, code and provincecode. It returns the
		// number of rows changed, 0 if the id is absent.
		String[] selectionArgs = { String.valueOf(bean.id) };
		int count = mContentResolver.update(MilkUriField.CITY_URI, setValues(bean),
				selection, selectionArgs);
		return count;
	}

	/**
	 * <P>函数名称: queryCityByCode </P>
	 * <P>功能说明: 根据code 获取城市的名称</P>
	 */
	public String queryCityByCode(String code) {
		String nameString = "";
		CityBean bean = null;
		Cursor cursor = null;
		try {
			String selection = "code" + "=?";
			String[] selectionArgs = { code };

			cursor = mContentResolver.query(MilkUriField.CITY_URI, null, selection, selectionArgs, null);
			// The city's name comes from the first row with that code. The result is "" when no
			// row matches or an exception occurs.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				bean = parseToModel(cursor);
				if (bean != null) {
					nameString = bean.name;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryCityByCode", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nameString;
	}
	
	/**
	 * 根据省份code拿到城市List
	 * @param provinceCode
	 * @return 城市列表，查不到时为null
	 */
	public List<CityBean> queryCityByKeys(String provinceCode) {
		List<CityBean> gList = null;
		CityBean city = null;
		Cursor cursor = null;
		try {
			String selection = "provincecode" + "=?";
			// A null provinceCode passes through String.valueOf as the text "null".
			String[] selectionArgs = { String.valueOf(provinceCode) };

			cursor = mContentResolver.query(MilkUriField.CITY_URI, null, selection, selectionArgs,
					null);

			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				// The list exists only if there is at least one row, so a province with no cities
				// yields null rather than an empty list.
				gList = new ArrayList<CityBean>();
				do {
					city = parseToModel(cursor);
					if (city != null) {
						gList.add(city);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryCityByKeys", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gList;
	}
	
	/**
	 * <P>函数名称: queryCityList </P>
	 * <P>功能说明: 查询所有城市信息 </P>
	 * <P>参数描述: 无查询参数 </P>
	 * <P>返回结果: 所有城市信息 </P>
	 */
	public List<CityBean> queryCityList() {
		List<CityBean> hList = null;
		CityBean info = null;

		Cursor cursor = null;

		try {
			// Reads every row of the city table. An empty table or a failed query returns null.
			cursor = mContentResolver.query(MilkUriField.CITY_URI, null, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				hList = new ArrayList<CityBean>();
				do {
					info = parseToModel(cursor);
					if (info != null) {
						hList.add(info);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryCityList", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return hList;
	}
	


	/**
	 * <P>函数名称: setValues </P>
	 * <P>功能说明: 数据存储格式转换 </P>
	 * <P>参数描述: 城市信息</P>
	 * <P>返回结果: 城市数据存储格式</P>
	 */
	public ContentValues setValues(CityBean bean) {
		// Maps the four bean fields to the column names that parseToModel reads back.
		ContentValues values = new ContentValues();
		values.put("id", bean.id);
		values.put("name", bean.name);
		values.put("code", bean.code);
		values.put("provincecode",bean.provincecode);
		return values;
	}
	
	/**
	 * <P>函数名称: parseToModel </P>
	 * <P>功能说明: 数据库游标解析出实体 </P>
	 * <P>参数描述: 查询的游标</P>
	 * <P>返回结果: 城市信息</P>
	 */
	private CityBean parseToModel(Cursor cursor) {
		// Fills a new CityBean from the current cursor row. The caller must have positioned the
		// cursor first.
		CityBean bean = new CityBean();
		bean.id = DbAdapterUtil.getCursorIntValues(cursor, "id");
		bean.name = DbAdapterUtil.getCursorStringValues(cursor, "name");
		bean.code = DbAdapterUtil.getCursorStringValues(cursor, "code");
		bean.provincecode = DbAdapterUtil.getCursorStringValues(cursor, "provincecode");
		return bean;
	}

}

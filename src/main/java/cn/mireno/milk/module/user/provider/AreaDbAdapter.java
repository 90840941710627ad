/*
 * Reads and writes area rows through the app's content provider at MilkUriField.AREA_URI,
 * converting between AreaBean objects and provider rows. A single shared instance, obtained from
 * getInstance, holds the ContentResolver that every method uses. Writes pass through setValues,
 * which maps id, name, code and citycode to columns of the same names, and reads pass back through
 * parseToModel. The query methods catch and log any exception and fall back to null, false or an
 * empty string. insertArea and updateArea have no such handling, so resolver exceptions reach the
 * caller.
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
import cn.mireno.milk.modle.AreaBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AreaDbAdapter {

	private static final String TAG = "AreaDbAdapter";
	
	/**
	 * Comes from the Context passed to the first getInstance call and is kept for as long as the
	 * singleton lives.
	 */
	private ContentResolver mContentResolver;

	private static AreaDbAdapter sSingleton = null;
	
	private AreaDbAdapter(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Synchronized so two threads cannot both see null and build two instances. The context is
	 * used only on the first call, and later calls return the existing instance whatever they
	 * pass.
	 */
	public synchronized static AreaDbAdapter getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new AreaDbAdapter(context);
		}
		return sSingleton;
	}

	/**
	 * 插入一个区域数据
	 * 
	 * @param cBean
	 *            区域实体
	 * @return URI 返回插入的URI
	 */
	public Uri insertArea(AreaBean cBean) {
		// setValues includes the bean's id, so the row is stored with that id value. The returned
		// Uri is whatever the provider's insert gives back.
		Uri uri = mContentResolver.insert(MilkUriField.AREA_URI, setValues(cBean));
		return uri;
	}

	/**
	 * 批量插入区域数据
	 * 
	 * @param gList
	 *            区域列表
	 * @return ContentProviderResult 返回执行后的结果
	 */
	public ContentProviderResult[] batchInsertArea(List<AreaBean> gList) {
		ContentProviderResult[] results = null;
		// Each bean becomes one insert operation, in list order, so each entry of the result array
		// matches the bean at the same index in gList.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Iterator<AreaBean> iter = gList.iterator();
		while (iter.hasNext()) {
			AreaBean bean = iter.next();
			ContentProviderOperation op = ContentProviderOperation.newInsert(MilkUriField.AREA_URI)
					.withValues(setValues(bean)).build();
			operations.add(op);
		}

		try {
			// All inserts go to the provider's authority in a single applyBatch call. On
			// RemoteException or OperationApplicationException the error is only logged and null
			// is returned, so callers must check for null.
			results = mContentResolver.applyBatch(MilkUriField.AUTHORITY, operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "batchInsertAdvert Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ", e);
		}

		return results;
	}

	/**
	 * 根据id获取区域信息
	 * @param cid
	 * @return 区域信息，查不到时为null
	 */
	public AreaBean queryAreaById(int cid) {
		AreaBean info = null;
		Cursor cursor = null;
		try {
			// Matches on the id column, with the int bound as decimal text: 42 becomes "42".
			String selection = "id" + "=?";
			String[] selectionArgs = { String.valueOf(cid) };

			cursor = mContentResolver.query(MilkUriField.AREA_URI, null, selection, selectionArgs,
					null);

			// Only the first matching row is parsed, and any further rows are ignored. With no
			// row, or if the query throws, info stays null.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				info = parseToModel(cursor);
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryAreaById", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return info;
	}

	/**
	 * <P>函数名称: isExistArea </P>
	 * <P>功能说明: 检查区域id是否存在区域表 </P>
	 */
	public boolean isExistArea(String cid) {
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = mContentResolver.query(MilkUriField.AREA_URI, new String[] { "id" },
					"id" + "=?", new String[] { cid }, null);
			// A single row is enough to return true. A failed query is logged and also returns
			// false, so callers cannot tell it apart from "not present".
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				result = true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isExistArea", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 更新区域信息
	 * 
	 * @param bean
	 *            区域数据
	 * @return 返回影响的行数
	 */
	public int updateArea(AreaBean bean) {
		String selection = "id" + "=?";
		// Rows are selected by the bean's id, and setValues rewrites all four columns, writing id
		// back with the same value. The count is 0 when no row has that id.
		String[] selectionArgs = { String.valueOf(bean.id) };
		int count = mContentResolver.update(MilkUriField.AREA_URI, setValues(bean),
				selection, selectionArgs);
		return count;
	}
	
	/**
	 * <P>函数名称: queryAreaByCode </P>
	 * <P>功能说明: 根据code 获取区域的名称</P>
	 */
	public String queryAreaByCode(String code) {
		String nameString = "";
		AreaBean bean = null;
		Cursor cursor = null;
		try {
			String selection = "code" + "=?";
			String[] selectionArgs = { code };

			cursor = mContentResolver.query(MilkUriField.AREA_URI, null, selection, selectionArgs, null);
			// Returns the name from the first row whose code matches. It returns the empty string
			// when nothing matches or the query fails.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				bean = parseToModel(cursor);
				if (bean != null) {
					nameString = bean.name;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryAreaByCode", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nameString;
	}

	/**
	 * 根据城市code拿到城市区
	 * @param cityCode
	 * @return 区域列表，查不到时为null
	 */
	public List<AreaBean> queryAreaByKeys(String cityCode) {
		List<AreaBean> gList = null;
		AreaBean area = null;
		Cursor cursor = null;
		try {
			String selection = "citycode" + "=?";
			// String.valueOf leaves a String unchanged, but turns null into the text "null", which
			// is then bound as the value to match.
			String[] selectionArgs = { String.valueOf(cityCode) };

			cursor = mContentResolver.query(MilkUriField.AREA_URI, null, selection, selectionArgs,
					null);

			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				// The list is created only once a first row exists, so a city code with no areas
				// yields null rather than an empty list.
				gList = new ArrayList<AreaBean>();
				do {
					area = parseToModel(cursor);
					if (area != null) {
						gList.add(area);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryAreaByKeys", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gList;
	}

	/**
	 * <P>函数名称: queryAreaList </P>
	 * <P>功能说明: 查询所有区域信息 </P>
	 * <P>参数描述: 无查询参数 </P>
	 * <P>返回结果: 所有区域信息 </P>
	 */
	public List<AreaBean> queryAreaList() {
		List<AreaBean> hList = null;
		AreaBean info = null;

		Cursor cursor = null;

		try {
			// With no selection, every area row is read. As in queryAreaByKeys, an empty table
			// yields null.
			cursor = mContentResolver.query(MilkUriField.AREA_URI, null, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				hList = new ArrayList<AreaBean>();
				do {
					info = parseToModel(cursor);
					if (info != null) {
						hList.add(info);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryAreaList", e);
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
	 * <P>参数描述: 区域信息</P>
	 * <P>返回结果: 区域数据存储格式</P>
	 */
	public ContentValues setValues(AreaBean bean) {
		// These column names must match the ones parseToModel reads, because rows written here are
		// read back through it.
		ContentValues values = new ContentValues();
		values.put("id", bean.id);
		values.put("name", bean.name);
		values.put("code", bean.code);
		values.put("citycode",bean.citycode);
		return values;
	}
	
	/**
	 * <P>函数名称: parseToModel </P>
	 * <P>功能说明: 数据库游标解析出实体 </P>
	 * <P>参数描述: 查询的游标</P>
	 * <P>返回结果: 区域信息</P>
	 */
	private AreaBean parseToModel(Cursor cursor) {
		// Reads the row the cursor currently points at, so the caller must already have moved the
		// cursor onto a row. A new bean is built on every call.
		AreaBean bean = new AreaBean();
		bean.id = DbAdapterUtil.getCursorIntValues(cursor, "id");
		bean.name = DbAdapterUtil.getCursorStringValues(cursor, "name");
		bean.code = DbAdapterUtil.getCursorStringValues(cursor, "code");
		bean.citycode = DbAdapterUtil.getCursorStringValues(cursor, "citycode");
		return bean;
	}

}

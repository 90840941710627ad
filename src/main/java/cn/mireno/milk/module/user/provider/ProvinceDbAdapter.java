/*
 * Manages province rows at MilkUriField.PROVINCE_URI through one lazily created shared instance
 * and its ContentResolver. ProviceBean objects have three stored fields, id, name and code,
 * written by setValues and read back by parseToModel. The read methods log any exception and
 * return "", false or null. Single inserts and updates pass resolver exceptions on to the caller.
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
import cn.mireno.milk.modle.ProviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProvinceDbAdapter {

	private static final String TAG = "ProvinceDbAdapter";
	
	/**
	 * Obtained from the Context given to the first getInstance call and shared by all later
	 * callers.
	 */
	private ContentResolver mContentResolver;

	private static ProvinceDbAdapter sSingleton = null;
	
	private ProvinceDbAdapter(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Synchronized creation ensures only one instance is built. The Context matters only on the
	 * first call.
	 */
	public synchronized static ProvinceDbAdapter getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new ProvinceDbAdapter(context);
		}
		return sSingleton;
	}

	/**
	 * 插入一个省份数据
	 * 
	 * @param cBean
	 *            省份实体
	 * @return URI 返回插入的URI
	 */
	public Uri insertProvince(ProviceBean cBean) {
		// Inserts the province with its own id and returns the Uri the provider reports.
		Uri uri = mContentResolver.insert(MilkUriField.PROVINCE_URI, setValues(cBean));
		return uri;
	}

	/**
	 * 批量插入省份数据
	 * 
	 * @param gList
	 *            省份列表
	 * @return ContentProviderResult 返回执行后的结果
	 */
	public ContentProviderResult[] batchInsertProvice(List<ProviceBean> gList) {
		ContentProviderResult[] results = null;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Queues one insert per bean in list order, so results follow gList's order.
		Iterator<ProviceBean> iter = gList.iterator();
		while (iter.hasNext()) {
			ProviceBean bean = iter.next();
			ContentProviderOperation op = ContentProviderOperation.newInsert(MilkUriField.PROVINCE_URI)
					.withValues(setValues(bean)).build();
			operations.add(op);
		}

		try {
			// One applyBatch call carries every insert. A RemoteException or
			// OperationApplicationException is logged and the method returns null.
			results = mContentResolver.applyBatch(MilkUriField.AUTHORITY, operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "batchInsertAdvert Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ", e);
		}

		return results;
	}
	
	/**
	 * <P>函数名称: queryProviceByCode </P>
	 * <P>功能说明: 根据code 获取省份的名称</P>
	 */
	public String queryProviceByCode(String code) {
		String nameString = "";
		ProviceBean bean = null;
		Cursor cursor = null;
		try {
			String selection = "code" + "=?";
			String[] selectionArgs = { code };

			cursor = mContentResolver.query(MilkUriField.PROVINCE_URI, null, selection, selectionArgs, null);
			// Takes the name from the first row with the given code. It returns "" if there is no
			// match or the query throws.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				bean = parseToModel(cursor);
				if (bean != null) {
					nameString = bean.name;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryProviceById", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nameString;
	}

	/**
	 * <P>函数名称: isExistProvice </P>
	 * <P>功能说明: 检查省份id是否存在省份表 </P>
	 */
	public boolean isExistProvice(String cid) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// Only the id column is requested because the method just tests whether a row exists.
			cursor = mContentResolver.query(MilkUriField.PROVINCE_URI, new String[] { "id" },
					"id" + "=?", new String[] { cid }, null);
			// True when at least one row matches. A query exception is logged and gives false.
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				result = true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isExistProvice", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 更新省份信息
	 * 
	 * @param bean
	 *            省份数据
	 * @return 返回影响的行数
	 */
	public int updateProvice(ProviceBean bean) {
		String selection = "id" + "=?";
		// The row is found by the bean's id, and all three columns are rewritten. The method
		// returns how many rows changed, 0 if none had that id.
		String[] selectionArgs = { String.valueOf(bean.id) };
		int count = mContentResolver.update(MilkUriField.PROVINCE_URI, setValues(bean),
				selection, selectionArgs);
		return count;
	}

	/**
	 * <P>函数名称: queryProviceList </P>
	 * <P>功能说明: 查询所有省份信息 </P>
	 * <P>参数描述: 无查询参数 </P>
	 * <P>返回结果: 所有省份信息 </P>
	 */
	public List<ProviceBean> queryProviceList() {
		List<ProviceBean> hList = null;
		ProviceBean info = null;

		Cursor cursor = null;

		try {
			cursor = mContentResolver.query(MilkUriField.PROVINCE_URI, null, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				// The list is created on the first row only, so an empty province table yields
				// null rather than an empty list.
				hList = new ArrayList<ProviceBean>();
				do {
					info = parseToModel(cursor);
					if (info != null) {
						hList.add(info);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.e(TAG, "queryProviceList", e);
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
	 * <P>参数描述: 省份信息</P>
	 * <P>返回结果: 省份数据存储格式</P>
	 */
	public ContentValues setValues(ProviceBean proviceBean) {
		// Column names must match those read in parseToModel.
		ContentValues values = new ContentValues();
		values.put("id", proviceBean.id);
		values.put("name", proviceBean.name);
		values.put("code", proviceBean.code);
		return values;
	}
	
	/**
	 * <P>函数名称: parseToModel </P>
	 * <P>功能说明: 数据库游标解析出实体 </P>
	 * <P>参数描述: 查询的游标</P>
	 * <P>返回结果: 省份信息</P>
	 */
	private ProviceBean parseToModel(Cursor cursor) {
		// Builds a fresh bean from the row the cursor is on. The caller moves the cursor first.
		ProviceBean proviceBean = new ProviceBean();
		proviceBean.id = DbAdapterUtil.getCursorIntValues(cursor, "id");
		proviceBean.name = DbAdapterUtil.getCursorStringValues(cursor, "name");
		proviceBean.code = DbAdapterUtil.getCursorStringValues(cursor, "code");
		return proviceBean;
	}



}

/*
 * Reads and writes rows of the session table through the app's ContentResolver, and every
 * single-row and batch operation addresses MilkUriField.SESSION_URI. Writes go through setValues,
 * which turns a SessionBean into ContentValues. Reads go through parseToModel, which turns the
 * current cursor row back into a SessionBean using the same column keys, so a row written here
 * reads back field for field plus its generated _id. Most lookups, updates and deletes select on
 * SessionColumns.TARGETUSERID with the bean's target or a sender id, while deleteByID selects on
 * _id. Batch methods build one ContentProviderOperation per item and submit them in a single
 * applyBatch call under MilkUriField.AUTHORITY.
 */
package cn.mireno.milk.module.im.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.DbAdapterUtil;
import cn.mireno.milk.db.provider.MilkDatabaseHelper;
import cn.mireno.milk.db.provider.MilkUriField;
import cn.mireno.milk.modle.SessionBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话表操作
 * 
 * 
 */
public class SessionDbAdapter {

	private static final String TAG = "SessionDbAdapter";

	/**
	 * Resolver of the context passed to the first getInstance call; every later call reuses it.
	 */
	private ContentResolver mContentResolver;

	private static SessionDbAdapter sInstance;

	private SessionDbAdapter(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * 单例
	 * 
	 * @return
	 */
	public static synchronized SessionDbAdapter getInstance(Context context) {
		// Synchronized lazy creation, so concurrent first calls still produce one instance; the
		// context passed to any later call is ignored.
		if (sInstance == null) {
			sInstance = new SessionDbAdapter(context);
		}
		return sInstance;
	}

	/**
	 * 获取全部的会话列表
	 * 
	 * @param target_name
	 *            查询关键字（为“”时获取全部会话列表）
	 * @return
	 */
	public List<SessionBean> querySessongList(
			String target_name) {
		Cursor cursor = null;
		List<SessionBean> data = new ArrayList<SessionBean>();
		try {
			// A null or empty keyword selects all rows; otherwise it is wrapped as %keyword% for a
			// substring LIKE match on the target name, e.g. "an" matches "Dan" and "Jane".
			if (!TextUtils.isEmpty(target_name)) {
				String where = "(" + MilkDatabaseHelper.SessionColumns.TARGETNAME + " like ?)";
				cursor = mContentResolver.query(MilkUriField.SESSION_URI, null,
						where, new String[] { "%" + target_name + "%" }, null);
			} else {
				cursor = mContentResolver.query(MilkUriField.SESSION_URI, null,
						null, null, null);
			}
			if (cursor != null) {
				// Rewinds before the moveToNext loop so the first row is included; rows come back
				// in the provider's default order because no sort order is passed.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					SessionBean entity = parseToModel(cursor);
					data.add(entity);
				}
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			// A failure is only printed and the rows already parsed are still returned, so this
			// method returns a possibly short or empty list and never null.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/***
	 * 根据targetuserID查询会话
	 * 
	 * @param sender
	 * @return
	 */
	public SessionBean query(String sender) {
		SessionBean entity = null;
		Cursor cursor = null;
		try {
			// Only the first matching row is parsed; null is returned when sender matches no row
			// or the query throws.
			cursor = mContentResolver.query(MilkUriField.SESSION_URI, null,
					MilkDatabaseHelper.SessionColumns.TARGETUSERID + "=?", new String[] { sender },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				entity = parseToModel(cursor);
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entity;
	}

	/***
	 * 会话是否存在
	 * 
	 * @param id
	 * @return
	 */
	public boolean isExistSession(String id) {
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(MilkUriField.SESSION_URI, null,
					MilkDatabaseHelper.SessionColumns.TARGETUSERID + "=?",
					new String[] { String.valueOf(id) }, null);
			// True as soon as at least one row matches, with the cursor still closed by finally;
			// no match, a null cursor or a caught exception all give false.
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isExistSession", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/***
	 * 插入数据
	 * 
	 * @param info
	 */
	public Uri insert(SessionBean info) {
		// Returns the provider's Uri for the new row; setValues puts no _id, so the row id is left
		// for the provider to assign.
		return mContentResolver.insert(MilkUriField.SESSION_URI,
				setValues(info));
	}

	/***
	 * 批量插入数据
	 * 
	 * @param entities
	 */
	public ContentProviderResult[] insertBatch(List<SessionBean> entities) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation operation;
		// One insert per bean in list order; an empty list submits an empty batch.
		for (SessionBean entity : entities) {
			operation = ContentProviderOperation
					.newInsert(MilkUriField.SESSION_URI)
					.withValues(setValues(entity)).build();
			operations.add(operation);
		}
		ContentProviderResult[] result = null;
		try {
			// Null is returned when the batch fails with RemoteException or
			// OperationApplicationException; other runtime exceptions reach the caller.
			result = mContentResolver.applyBatch(MilkUriField.AUTHORITY,
					operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "insertBatch Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "insertBatch OperationApplicationException: ", e);
		}
		return result;
	}

	/***
	 * 删除数据
	 * 
	 * @param info
	 */
	public int delete(SessionBean info) {
		// Removes every row whose target user id equals info.target and returns the count; no
		// other field of info is read.
		return mContentResolver.delete(MilkUriField.SESSION_URI,
				  MilkDatabaseHelper.SessionColumns.TARGETUSERID + "=?",
				new String[] { info.target });
	}

	/***
	 * 根据id删除数据
	 * 
	 * @param session_id
	 * @return
	 */
	public int deleteByID(String session_id) {
		// Matches the generated row id, the value parseToModel stores in messageID, not the target
		// user id.
		return mContentResolver.delete(MilkUriField.SESSION_URI,
				MilkDatabaseHelper.SessionColumns._ID + "=?", new String[] { session_id });
	}

	/***
	 * 批量删除
	 * 
	 * @param useridlist
	 * @return
	 */
	public ContentProviderResult[] deleteBatch(List<String> useridlist) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation operation;
		// One delete per user id; a repeated id just adds a delete that finds nothing left.
		for (String sender : useridlist) {
			operation = ContentProviderOperation
					.newDelete(MilkUriField.SESSION_URI)
					.withSelection(
							  MilkDatabaseHelper.SessionColumns.TARGETUSERID
									+ "=?", new String[] { sender }).build();
			operations.add(operation);
		}
		ContentProviderResult[] result = null;
		try {
			result = mContentResolver.applyBatch(MilkUriField.AUTHORITY,
					operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "deleteBatch Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "deleteBatch OperationApplicationException: ", e);
		}
		return result;
	}

	/***
	 * 更新单条数据
	 * 
	 * @param info
	 * @return
	 */
	public int update(SessionBean info) {
		// setValues fills all seven columns, so this overwrites count and every other field with
		// info's values, not only the changed ones.
		return mContentResolver
				.update(MilkUriField.SESSION_URI, setValues(info),
						  MilkDatabaseHelper.SessionColumns.TARGETUSERID
								+ "=?", new String[] { info.target });

	}

	/**
	 * 更新阅读状态
	 * 
	 * @param sender
	 * @param count
	 * @return
	 */
	public int updateReadStatus(String sender, int count) {
		ContentValues contentValues = new ContentValues();
		// Only the count column changes; the literal "count" must stay equal to the key used in
		// setValues and parseToModel.
		contentValues.put("count", count);
		return mContentResolver.update(MilkUriField.SESSION_URI, contentValues,
				MilkDatabaseHelper.SessionColumns.TARGETUSERID + "=?", new String[] { sender });

	}

	/***
	 * 批量更新数据
	 * 
	 * @param entities
	 * @return
	 */
	public ContentProviderResult[] updateBatch(
			List<SessionBean> entities) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation operation;
		// Each operation rewrites all columns of the rows matching that bean's target, exactly as
		// update does for one bean.
		for (SessionBean entity : entities) {
			operation = ContentProviderOperation
					.newUpdate(MilkUriField.SESSION_URI)
					.withSelection(
							  MilkDatabaseHelper.SessionColumns.TARGETUSERID
									+ "=?", new String[] { entity.target })
					.withValues(setValues(entity)).build();
			operations.add(operation);
		}
		ContentProviderResult[] result = null;
		try {
			result = mContentResolver.applyBatch(MilkUriField.AUTHORITY,
					operations);
		} catch (RemoteException e) {
			Logger.e(TAG, "updateBatch Exception: ", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "updateBatch OperationApplicationException: ", e);
		}
		return result;
	}

	/***
	 * 设置ContentValues
	 * 
	 * @param entity
	 * @return
	 */
	public ContentValues setValues(SessionBean entity) {
		// Field pairing: username goes to target_name, target to targetuserid, picture to
		// target_pitcure, crtime to create_time, type to message_type; parseToModel reads the same
		// literals back.
		ContentValues contentValues = new ContentValues();
		contentValues.put("content", entity.content);
		contentValues.put("message_type", entity.type);
		contentValues.put("create_time", entity.crtime);
		contentValues.put("target_name", entity.username);
		contentValues.put("targetuserid", entity.target);
		contentValues.put("target_pitcure", entity.picture);
		contentValues.put("count", entity.count);
		return contentValues;
	}

	/***
	 * 将Cursor转为实体
	 * 
	 * @param cursor
	 * @return
	 */
	private SessionBean parseToModel(Cursor cursor) {
		SessionBean entity = new SessionBean();
		// Reads the row the caller already positioned and never moves the cursor; _id lands in
		// messageID.
		entity.messageID = DbAdapterUtil.getCursorIntValues(cursor,
				"_id");
		entity.target = DbAdapterUtil.getCursorStringValues(
				cursor, "targetuserid");
		entity.username = DbAdapterUtil.getCursorStringValues(cursor,
				"target_name");
		entity.picture = DbAdapterUtil.getCursorStringValues(cursor,
				"target_pitcure");
		entity.content = DbAdapterUtil.getCursorStringValues(cursor,
				"content");
		entity.type = DbAdapterUtil.getCursorIntValues(cursor,
				"message_type");
		entity.crtime = DbAdapterUtil.getCursorStringValues(cursor,
				"create_time");
		entity.count = DbAdapterUtil.getCursorIntValues(cursor,
				"count");
		return entity;
	}
}

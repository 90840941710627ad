/*
 * Reads and writes the contact table through a ContentResolver at MilkUriField.CONTACT_URI,
 * matching rows by the contact_id column. setValues turns a ContactBean into the five stored
 * columns, and parseToModel turns a cursor row back into a ContactBean, so both must use the same
 * column names. The query methods close their cursor in finally and log and swallow any exception.
 * The list and single-row queries return null when nothing matches or the query fails, while
 * isExistContact returns false. One instance is shared, holding the resolver of the first context
 * passed in.
 */
package cn.mireno.milk.module.contact.provider;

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
import cn.mireno.milk.modle.ContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友相关的数据操作
 *
 */
public class ContactDaAdapter {

    private static final String TAG = "ContactDaAdapter";

    private static ContactDaAdapter sSingleton;

    /**
     * Taken once from the first context; every read and write here goes through it.
     */
    private ContentResolver mContentResolver;

    private ContactDaAdapter(Context context) {
        mContentResolver = context.getContentResolver();
    }

    public static synchronized ContactDaAdapter getInstance(Context context) {
        // Later calls ignore their context argument.
        if (sSingleton == null) {
            sSingleton = new ContactDaAdapter(context);
        }
        return sSingleton;
    }


    /**
     * 插入联系人
     *
     * @param cBean
     * @return
     */
    public Uri insertContact(ContactBean cBean) {
        // Returns the URI the provider gives for the inserted row.
        return mContentResolver.insert(MilkUriField.CONTACT_URI,
                setValues(cBean));
    }

    /**
     * 批量插入联系人
     *
     * @param gList
     * @return
     */
    public ContentProviderResult[] batchInsertContact(List<ContactBean> gList) {
        // Builds one insert operation per contact so the whole list reaches the provider in one
        // applyBatch call under MilkUriField.AUTHORITY. No existence check is made here;
        // ContactProcessor filters out stored ids before calling this.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (ContactBean model : gList) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newInsert(MilkUriField.CONTACT_URI)
                    .withValues(setValues(model)).build();
            operations.add(operation);
        }

        // Stays null if the batch fails, and the failure is only logged.
        ContentProviderResult[] result = null;
        try {
            result = mContentResolver.applyBatch(
                    MilkUriField.AUTHORITY, operations);
        } catch (RemoteException e) {
            Logger.e(TAG, "batchInsertAdvert Exception: ", e);
        } catch (OperationApplicationException e) {
            Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ",
                    e);
        }
        return result;
    }

    /**
     * 查询联系人
     *
     * @param id
     * @return
     */
    public ContactBean queryContactById(int id) {
        ContactBean info = null;
        Cursor cursor = null;
        try {
            // Selects by contact_id, converting the int id to a string argument; only the first
            // matching row is read.
            cursor = mContentResolver.query(MilkUriField.CONTACT_URI, null,
                    MilkDatabaseHelper.ContactColumns.CONTACT_ID + "=?",
                    new String[] { String.valueOf(id) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = parseToModel(cursor);
            }
        } catch (Exception e) {
            Logger.e(TAG, "queryContactById", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * 联系人是否存在
     *
     * @param id
     * @return
     */
    public boolean isExistContact(String id) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // Only the contact_id column is fetched, since just the presence of a row matters; a
            // query error is logged and reported as not existing.
            cursor = mContentResolver.query(MilkUriField.CONTACT_URI,
                    new String[] { "contact_id" },
                    MilkDatabaseHelper.ContactColumns.CONTACT_ID + "=?", new String[] { id }, null);
            if (cursor != null && cursor.moveToFirst()) {
                isExist = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "isExistContact", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * 更新联系人
     *
     * @param contactBean
     * @return
     */
    public int updateContact(ContactBean contactBean) {
        ContentValues values = setValues(contactBean);
        // Rewrites all five columns of the rows whose contact_id equals the bean's id, including
        // contact_id itself with the same value. Returns the number of rows changed, which is 0
        // when none match.
        String where = MilkDatabaseHelper.ContactColumns.CONTACT_ID + "=?";
        String args[] = new String[] { String.valueOf(contactBean.id) };
        return mContentResolver.update(MilkUriField.CONTACT_URI, values, where,
                args);
    }

    /**
     * 删除联系人
     *
     * @param id
     * @return
     */
    public int deleteById(String id) {
        String where = MilkDatabaseHelper.ContactColumns.CONTACT_ID + "=?";
        String args[] = new String[] { id };
        // Returns the number of rows removed, as reported by the provider.
        return mContentResolver.delete(MilkUriField.CONTACT_URI, where, args);
    }

    /**
     * 查询联系人
     *
     * @param str
     * @return
     */
    public List<ContactBean> queryContactByKeys(String str) {
        List<ContactBean> gList = null;
        Cursor cursor = null;
        try {
            // A null or empty keyword skips filtering and returns every contact.
            if (!TextUtils.isEmpty(str)) {
                // 关键字作为参数传入，避免拼接到 SQL 中
                String selection = "(" + MilkDatabaseHelper.ContactColumns.NAME + " like ?" + " or "
                        + MilkDatabaseHelper.ContactColumns.PINGYIN + " like ?)";
                // The keyword is wrapped in % on both sides, so for example "li" matches any name
                // or pingyin value containing "li" anywhere; the same keyword is bound to both
                // placeholders.
                String[] selectionArgs = new String[] { "%" + str + "%",
                        "%" + str + "%" };
                cursor = mContentResolver.query(MilkUriField.CONTACT_URI,
                        null, selection, selectionArgs, null);
            } else {
                cursor = mContentResolver.query(MilkUriField.CONTACT_URI,
                        null, null, null, null);
            }
            // Rows are collected only when the cursor has at least one; otherwise gList stays
            // null, which callers must allow for.
            if (cursor != null && cursor.moveToFirst()) {
                gList = new ArrayList<ContactBean>();
                do {
                    ContactBean user = parseToModel(cursor);
                    if (user != null) {
                        gList.add(user);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, "queryContactByKeys", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gList;
    }

    /**
     * 查询所有联系人
     *
     * @return
     */
    public List<ContactBean> queryContactList() {
        List<ContactBean> hList = null;
        Cursor cursor = null;
        try {
            // Same as queryContactByKeys without a keyword: all rows, or null when the table is
            // empty or the query fails.
            cursor = mContentResolver.query(MilkUriField.CONTACT_URI,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hList = new ArrayList<ContactBean>();
                do {
                    ContactBean info = parseToModel(cursor);
                    if (info != null) {
                        hList.add(info);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(TAG, "queryContactList", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hList;
    }

    public ContentValues setValues(ContactBean contactBean) {
        ContentValues values = new ContentValues();
        // contact_id is stored as the string form of the id, which is why lookups by id pass
        // string arguments.
        values.put("contact_id", contactBean.id + "");
        values.put("name", contactBean.username);
        values.put("picture", contactBean.head);
        values.put("type", contactBean.type);
        values.put("pingyin", contactBean.pinYinName);

        return values;
    }

    private ContactBean parseToModel(Cursor cursor) {
        ContactBean contactBean = new ContactBean();
        // Columns are read by name, so they must match the keys written in setValues; the id comes
        // back as a long and the type as an int.
        contactBean.id = DbAdapterUtil.getCursorLongValues(cursor,
                "contact_id");
        contactBean.username = DbAdapterUtil.getCursorStringValues(cursor,
                "name");
        contactBean.head = DbAdapterUtil.getCursorStringValues(cursor,
                "picture");
        contactBean.pinYinName = DbAdapterUtil.getCursorStringValues(cursor,
                "pingyin");
        contactBean.type = DbAdapterUtil.getCursorIntValues(cursor,
                "type");
        return contactBean;
    }

}

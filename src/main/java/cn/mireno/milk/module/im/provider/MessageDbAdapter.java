/*
 * Wraps the app's content provider for the chat message table at MESSAGE_URI, turning ChatMsgBean
 * objects into rows and back. setValues and parseToModel define the column mapping used by every
 * insert, update and query here, so a column renamed in one must be renamed in the other. Rows are
 * addressed by the provider's _id, which parseToModel copies into messageID and updateMessage uses
 * to find the row. Query methods close their cursor in finally and return null, not an empty list,
 * when nothing matches or the query throws.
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

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.DbAdapterUtil;
import cn.mireno.milk.db.provider.MilkDatabaseHelper;
import cn.mireno.milk.db.provider.MilkUriField;
import cn.mireno.milk.modle.ChatMsgBean;

import java.util.ArrayList;
import java.util.List;

public class MessageDbAdapter {

    private static final String TAG = "MessageDbAdapter";
    private ContentResolver mContentResolver;
    /**
     * Process-wide instance holding the ContentResolver of the first context passed to
     * getInstance.
     */
    private static MessageDbAdapter sSingleton;

    private MessageDbAdapter(Context context) {
        mContentResolver = context.getContentResolver();
    }

    public static synchronized MessageDbAdapter getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new MessageDbAdapter(context);
        }
        return sSingleton;
    }

    /**
     * 插入表记录
     */
    public Uri insertMessage(ChatMsgBean cBean) {

        // setValues has no _id entry, so the provider assigns one; the returned Uri is whatever
        // the provider reports for the new row.
        Uri ret = mContentResolver.insert(MilkUriField.MESSAGE_URI, setValues(cBean));
        return ret;
    }

    /**
     * 批量插入表记录信息
     */
    public ContentProviderResult[] batchInsertMessage(List<ChatMsgBean> gList) {
        ContentProviderResult[] ret = null;
        // One insert operation is built per bean, and all of them are sent in a single applyBatch
        // call under the provider authority.
        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        for (ChatMsgBean model : gList) {
            ContentProviderOperation cpo = ContentProviderOperation.newInsert(MilkUriField.MESSAGE_URI)
                    .withValues(setValues(model)).build();
            cpos.add(cpo);
        }
        try {
            ret = mContentResolver.applyBatch(MilkUriField.AUTHORITY, cpos);
        } catch (RemoteException e) {
            Logger.e(TAG, "batchInsertAdvert Exception: ", e);
        } catch (OperationApplicationException e) {
            Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ", e);
        }
        return ret;

    }

    /**
     * 根据消息id检索一条数据
     */
    public ChatMsgBean queryMessageById(int id) {

        ChatMsgBean info = null;
        Cursor cursor = null;
        try {
            // Looks the row up by the provider's _id, the same value parseToModel stores in
            // messageID.
            cursor = mContentResolver.query(MilkUriField.MESSAGE_URI, null,
                    "_id=?", new String[]{String.valueOf(id)},
                    null);

            // Only the first row is read; with no match, info stays null.
            if (null != cursor && cursor.moveToFirst()) {
                info= parseToModel(cursor);
            }

        } catch (Exception e) {
            Logger.e(TAG, "queryMessageById", e);
        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
        return info;
    }

    public int updateMessage(ChatMsgBean chatMsgBean) {

        // Every mapped column is overwritten from the bean, and the row is matched by messageID as
        // _id; the result is the number of rows changed, 0 if that ID is absent.
        int count = mContentResolver.update(MilkUriField.MESSAGE_URI, setValues(chatMsgBean),
                "_id=?", new String[]{String.valueOf(chatMsgBean.messageID)});
        return count;

    }


    public void updateReadStatusById(int id,int read) {

         // Writes only the isRead column and leaves the rest of the row untouched.
         mContentResolver.update(MilkUriField.MESSAGE_URI, updateValues(read),
                "_id=?", new String[]{String.valueOf(id)});

    }


    public int deleteById(int id) {

        int count = mContentResolver.delete(MilkUriField.MESSAGE_URI, "_id=?",
                new String[]{String.valueOf(id)});

        return count;

    }

    /**
     * 更新发送成功的状态
     */
    public void updateSuccessStatusById(int id, int issuccess) {

        // Writes only the IsSuccess column, using updateSuccessValues.
        mContentResolver.update(MilkUriField.MESSAGE_URI, updateSuccessValues(issuccess),
                "_id=?", new String[]{String.valueOf(id)});
    }


    public List<ChatMsgBean> queryMessageList(String userid, int limit, int offset) {

        List<ChatMsgBean> hList = null;
        Cursor cursor = null;
        try {
            // Limit and offset are appended to the sort order, so results come newest _id first;
            // for example, limit 20 and offset 40 give "_id desc limit 20 offset 40", which skips
            // the 40 newest rows.
            cursor = mContentResolver.query(MilkUriField.MESSAGE_URI, null,
                    "targetuserid=?", new String[]{userid},
                    MilkDatabaseHelper.MessageColumns._ID + " desc" + " limit " + limit + " offset " + offset);


            // A failed moveToFirst means no rows, which leaves hList null rather than empty.
            if (null != cursor && cursor.moveToFirst()) {
                hList = new ArrayList<ChatMsgBean>();
                do {
                    ChatMsgBean info = parseToModel(cursor);
                    if (null != info) {
                        hList.add(info);
                    }
                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
            Logger.e(TAG, "queryMessageList", e);
        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
        return hList;
    }


    /**
     * Uses the same filter as queryMessageList but with no sort order or limit, so every message
     * for that target comes back in the provider's default order.
     */
    public List<ChatMsgBean> queryMessage(String userid) {

        List<ChatMsgBean> hList = null;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(MilkUriField.MESSAGE_URI, null,
                    "targetuserid=?", new String[]{userid},
                    null);


            if (null != cursor && cursor.moveToFirst()) {
                hList = new ArrayList<ChatMsgBean>();
                do {
                    ChatMsgBean info = parseToModel(cursor);
                    if (null != info) {
                        hList.add(info);
                    }
                } while (cursor.moveToNext());

            }

        } catch (Exception e) {
            Logger.e(TAG, "queryMessageList", e);
        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
        return hList;
    }

    /**
     * 保存数据库的数据
     */
    public ContentValues setValues(ChatMsgBean chatMsgBean) {
        // These keys must match the column names read back in parseToModel; username is stored as
        // target_name and picture as target_pitcure.
        ContentValues values = new ContentValues();

        values.put("targetuserid", chatMsgBean.target);
        values.put("userid", chatMsgBean.userid);
        values.put("user_pic", chatMsgBean.userpic);
        values.put("target_name", chatMsgBean.username);
        values.put("target_pitcure",chatMsgBean.picture);
        values.put("content", chatMsgBean.content);
        values.put("message_type", chatMsgBean.type);
        values.put("create_time", chatMsgBean.crtime);

        values.put("IsComMsg", chatMsgBean.isComMeg);
        values.put("IsSuccess", chatMsgBean.isSuccess);
        values.put("isRead", chatMsgBean.isRead);

        return values;
    }

    /**
     * 将游标数据转成消息对象
     */
    private ChatMsgBean parseToModel(Cursor cursor) {

        ChatMsgBean chatMsgBean = new ChatMsgBean();
        // Each field is read by column name, so the cursor must include these columns; the queries
        // here pass a null projection, which selects every column.
        chatMsgBean.messageID = DbAdapterUtil.getCursorIntValues(cursor, "_id");
        chatMsgBean.userid = DbAdapterUtil.getCursorStringValues(cursor, "userid");
        chatMsgBean.userpic = DbAdapterUtil.getCursorStringValues(cursor, "user_pic");
        chatMsgBean.target = DbAdapterUtil.getCursorStringValues(cursor, "targetuserid");
        chatMsgBean.username = DbAdapterUtil.getCursorStringValues(cursor, "target_name");
        chatMsgBean.picture = DbAdapterUtil.getCursorStringValues(cursor, "target_pitcure");
        chatMsgBean.content = DbAdapterUtil.getCursorStringValues(cursor, "content");
        chatMsgBean.type = DbAdapterUtil.getCursorIntValues(cursor, "message_type");
        chatMsgBean.crtime = DbAdapterUtil.getCursorStringValues(cursor, "create_time");
        chatMsgBean.isComMeg = DbAdapterUtil.getCursorIntValues(cursor, "IsComMsg");
        chatMsgBean.isSuccess= DbAdapterUtil.getCursorIntValues(cursor, "IsSuccess");
        chatMsgBean.isRead = DbAdapterUtil.getCursorIntValues(cursor, "isRead");

        return chatMsgBean;
    }

    /**
     * Single-column value set used by updateReadStatusById for a partial update.
     */
    public ContentValues updateValues(int isread) {
        ContentValues values = new ContentValues();
        values.put("isRead", isread);
        return values;
    }

    /**
     * Single-column value set used by updateSuccessStatusById for a partial update.
     */
    public ContentValues updateSuccessValues(int issuccess) {
        ContentValues values = new ContentValues();
        values.put("IsSuccess", issuccess);
        return values;
    }



}

/*
 * Maps employee records between EmployBean objects and rows behind MilkUriField.EMPLOY_URI,
 * working through a ContentResolver instead of a direct database handle. setValues turns a bean
 * into column values for single insert, batch insert and update, and parseToModel reads the same
 * four columns back from a cursor for every query method. One shared instance holds the resolver
 * taken from the Context first passed to getInstance. The query methods log any exception and
 * return null or false, while insertGroup, updateEmploy and deleteById let resolver exceptions
 * reach the caller.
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
import cn.mireno.milk.db.provider.MilkUriField;
import cn.mireno.milk.modle.EmployBean;

import java.util.ArrayList;
import java.util.List;

public class EmployDbAdapter {
    private static final String TAG = "EmployDbAdapter";

    /** 员工表列名 */
    private static final String EMPLOY_USER_ID = "employ_id";
    private static final String EMPLOY_USER_NAME = "name";
    private static final String EMPLOY_USER_PICTURE = "picture";
    /**
     * The stored column string is "pingyin", while the bean field is pinYinName; writes, reads and
     * the keyword search all go through this constant.
     */
    private static final String EMPLOY_USER_PINYIN = "pingyin";

    /** 操作数据库的Content Resolver */
    private ContentResolver mContentResolver;

    /** The single instance of this class. */
    private static EmployDbAdapter sSingleton;

    /**
     * Only the resolver is taken from the context, and the context itself is not kept.
     */
    private EmployDbAdapter(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Lazy creation is synchronized so concurrent first calls still build a single instance; later
     * calls ignore their context argument and reuse the resolver from the first one.
     */
    public static synchronized EmployDbAdapter getInstance(Context context) {

        if (sSingleton == null) {
            sSingleton = new EmployDbAdapter(context);
        }
        
        return sSingleton;
    }
    
    /**
     * Inserts one employee row built by setValues and returns the Uri the provider reports for it.
     */
    public Uri insertGroup(EmployBean cBean) {
        return mContentResolver.insert(MilkUriField.EMPLOY_URI, setValues(cBean));
    }
    
    /**
     * 批量插入员工
     */
    public ContentProviderResult[] batchInsertEmploy(List<EmployBean> gList) {
        // Each bean becomes one insert operation, and the whole list is sent in a single
        // applyBatch call on MilkUriField.AUTHORITY.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        
        for (EmployBean model : gList) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(
            		MilkUriField.EMPLOY_URI).withValues(setValues(model)).build();
            operations.add(operation);
        }

        // Stays null when applyBatch throws RemoteException or OperationApplicationException, so
        // callers must check for null before reading results.
        ContentProviderResult[] result = null;
        
        try {
            result = mContentResolver.applyBatch(MilkUriField.AUTHORITY, operations);
        }
        catch (RemoteException e) {
            Logger.e(TAG, "batchInsertAdvert Exception: ", e);
        }
        catch (OperationApplicationException e) {
            Logger.e(TAG, "batchInsertAdvert OperationApplicationException: ", e);
        }
        
        return result;
    }
    
    /**
     * 根据员工id查员工
     */
    public EmployBean queryEmployById(int id) {
        EmployBean info = null;
        Cursor cursor = null;
        
        try {
            // The id is turned into a string and bound to the ? placeholder rather than
            // concatenated into the selection.
            cursor = mContentResolver.query(
                    MilkUriField.EMPLOY_URI,
                    null,
                    EMPLOY_USER_ID + " = ?",
                    new String[] {
                            String.valueOf(id)
                    }, 
                    null);

            // Only the first matching row is read; any further rows with the same id are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                info = parseToModel(cursor);
            }
        }
        catch (Exception ex) {
            // Any failure returns null, the same value as when no row matches.
            Logger.e(TAG, "queryEmployById", ex);
        }
        finally {
            // Closing in finally releases the cursor on both the success and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return info;
    }
    
    /**
     * 查看该员工是否存在
     */
    public boolean isExistEmploy(String id) {
    	boolean isExist = false;
    	
    	Cursor cursor = null;
    	
    	try {
    		// Only the id column is requested, since existence is all this method reports.
    		cursor = mContentResolver.query(MilkUriField.EMPLOY_URI, 
    				new String[] {EMPLOY_USER_ID},
                    EMPLOY_USER_ID + " = ?",
                    new String[] {id}, 
                    null);
    		
    		// True as soon as at least one row matches; a failed query also ends in false.
    		if(cursor != null && cursor.moveToFirst()) {
    			isExist = true;
    		}
    	}
    	catch (Exception ex) {
            Logger.e(TAG, "isExistEmploy", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    	return isExist;
    }

    /**
     * 更新员工信息
     */
    public int updateEmploy(EmployBean employBean) {
        // Rows are matched on the bean's own userid, so all four columns are rewritten, and the
        // return value is the count of rows changed (0 when the id is not stored).
        return mContentResolver.update(MilkUriField.EMPLOY_URI, setValues(employBean),
                EMPLOY_USER_ID + " = ?",
                new String[] {
                	String.valueOf(employBean.userid)
                }
        );
    }

    /**
     * 删除员工信息
     */
    public int deleteById(String id) {
        // Returns the number of rows removed; 0 means no row had this id.
        return mContentResolver.delete(MilkUriField.EMPLOY_URI,
                EMPLOY_USER_ID + " = ?",
                new String[] {
                        id
                }
        );
    }
    
    public void deleteAll() {
        // Reads the full list and then issues one delete per employee; when the list is null (no
        // rows or a failed query) nothing is deleted.
        List<EmployBean> list = queryEmployList();
        
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                deleteById(list.get(i).userid);
            }
        }
    }

    /**
     * 模糊查询员工
     * 
     * @param str 查询的关键字
     * @return 员工
     */
    public List<EmployBean> queryEmployByKeys(String str) {
        List<EmployBean> gList = null;
        Cursor cursor = null;
        
        try {
            // A null or empty keyword falls back to the same unfiltered query as queryEmployList.
            if (!TextUtils.isEmpty(str)) {
                String where = "(" + EMPLOY_USER_NAME + " like ?" +
                        " or " + EMPLOY_USER_PINYIN + " like ?" + ")";
                // For str "li" the pattern becomes "%li%", matching any name or pinyin that
                // contains "li" anywhere; the same pattern fills both placeholders.
                String pattern = "%" + str + "%";
                cursor = mContentResolver.query(MilkUriField.EMPLOY_URI, null, where,
                        new String[] {pattern, pattern}, null);
            }
            else {
                cursor = mContentResolver.query(MilkUriField.EMPLOY_URI, null, null, null, null);
            }
            
            // The list is created only when at least one row comes back, so no match or a failed
            // query returns null rather than an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                gList = new ArrayList<EmployBean>();
                
                do {
                    EmployBean user = parseToModel(cursor);
                    
                    if (user != null) {
                        gList.add(user);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "queryEmployByKeys", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return gList;
    }


    /**
     * 查询员工列表
     * 
     * @return 员工列表
     */
    public List<EmployBean> queryEmployList() {
        // As in queryEmployByKeys, null is returned both when the table is empty and when the
        // query throws.
        List<EmployBean> hList = null;
        Cursor cursor = null;
        
        try {
            cursor = mContentResolver.query(MilkUriField.EMPLOY_URI, null, null, null, null);
            
            if (cursor != null && cursor.moveToFirst()) {
                hList = new ArrayList<EmployBean>();
                
                do {
                    EmployBean info = parseToModel(cursor);
                    
                    if (info != null) {
                        hList.add(info);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "queryEmployList", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
            
        return hList;
    }
    
    /** 把bean转换成ContentValues */
    public ContentValues setValues(EmployBean employBean) {
        // The keys are the column constants, so this map and parseToModel stay in step on column
        // names.
        ContentValues values = new ContentValues();

        values.put(EMPLOY_USER_ID, employBean.userid);
        values.put(EMPLOY_USER_NAME, employBean.name);
        values.put(EMPLOY_USER_PICTURE, employBean.picture);
        values.put(EMPLOY_USER_PINYIN, employBean.pinYinName);
        
        return values;
    }
    
    /**
     * Reads the row under the cursor's current position by column name, so the query must include
     * all four columns, as the null projections in the list queries do.
     */
    private EmployBean parseToModel(Cursor cursor) {
    	EmployBean employBean = new EmployBean();
    	
        employBean.userid = DbAdapterUtil.getCursorStringValues(cursor, EMPLOY_USER_ID);
        employBean.name = DbAdapterUtil.getCursorStringValues(cursor, EMPLOY_USER_NAME);
        employBean.picture = DbAdapterUtil.getCursorStringValues(cursor, EMPLOY_USER_PICTURE);
        employBean.pinYinName = DbAdapterUtil.getCursorStringValues(cursor, EMPLOY_USER_PINYIN);
        return employBean;
    }
}

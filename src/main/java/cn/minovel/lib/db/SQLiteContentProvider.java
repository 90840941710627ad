/*
 * Wraps each insert, update, delete, bulk insert and batch of a SQLite-backed ContentProvider in a
 * database transaction. The subclass's *InTransaction methods do the row work, and notifyChange
 * runs once after the transaction commits. onCreate gets the open helper from the subclass. If
 * that helper is null, insert, bulkInsert, update, delete and applyBatch outside a batch return
 * null or 0 without touching the database. applyBatch marks its thread with a ThreadLocal flag, so
 * the insert, update and delete calls made by each operation run inside the batch's single
 * transaction. The writable database sits in mDb for subclasses to use.
 */
package cn.minovel.lib.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 基于 SQLite 的 ContentProvider: 增删改和批量操作都在事务中完成, 提交后通知更新
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set by onCreate from getDatabaseHelper(Context) and replaceable through setDatabaseHelper; a
     * null value turns every write entry point into a no-op that returns null or 0.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Writable database of the transaction in progress, reassigned at the start of each non-batch
     * write and each batch; subclasses read it inside the *InTransaction methods.
     */
    protected SQLiteDatabase mDb;

    /**
     * True only while applyBatch runs its operations on that thread; other threads calling insert
     * meanwhile still open their own transaction.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * 逻辑描述: 创建数据库帮助类, 可返回 null(此时不做数据库操作)
     */
    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    /**
     * 逻辑描述: 事务提交后通知数据变化
     */
    protected abstract void notifyChange();

    protected SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected void setDatabaseHelper(SQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    private boolean applyingBatch() {
        // An unset ThreadLocal yields null, so a thread that never ran a batch counts as not
        // batching.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inside applyBatch the outer transaction is already open, so the row work runs directly
        // and notification is left to applyBatch, which calls notifyChange once at the end.
        if (applyingBatch()) {
            return insertInTransaction(uri, values);
        }
        if (mOpenHelper == null) {
            return null;
        }
        Uri result;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // Marking success before endTransaction commits; if insertInTransaction throws, this
            // is skipped, endTransaction rolls back and the exception propagates past
            // notifyChange.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyChange();
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (mOpenHelper == null) {
            return 0;
        }
        // All rows share one transaction, so one failing row rolls back every row; the return
        // value is the array length, not a count of rows insertInTransaction reported.
        int numValues = values.length;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                insertInTransaction(uri, values[i]);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyChange();
        return numValues;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        if (mOpenHelper == null) {
            return 0;
        }
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        if (mOpenHelper == null) {
            return 0;
        }
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyChange();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (mOpenHelper == null) {
            return null;
        }
        ContentProviderResult[] results;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            // Set inside the try so the finally clears it; each operation's apply calls back into
            // insert, update or delete on this provider, which see the flag and skip opening a
            // nested transaction.
            mApplyingBatch.set(true);
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation back-reference results of earlier
                // operations in this same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            mDb.setTransactionSuccessful();
        } finally {
            // Cleared before endTransaction so the flag never outlives the batch, even when an
            // operation throws OperationApplicationException and the whole batch rolls back.
            mApplyingBatch.set(false);
            mDb.endTransaction();
        }
        notifyChange();
        return results;
    }
}

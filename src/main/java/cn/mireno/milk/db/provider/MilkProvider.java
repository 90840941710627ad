/*
 * Serves the per-user SQLite tables through content URIs, choosing the database from the user id
 * stored in UserInfoPreferences. On start, and whenever the USRID preference changes to a
 * non-empty id, it finds or builds a MilkDatabaseHelper for that id, caches it in mDbHelperMap,
 * hands it to the base class and reopens mDb. Insert, update and delete map the URI to a table
 * through sUriMatcher and getTableNameByMatch, run on mDb, and queue the URI when rows changed;
 * notifyChange later sends and clears that queue. Queries return cursors registered on their URI,
 * so they hear those notifications.
 */
package cn.mireno.milk.db.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cn.minovel.lib.db.SQLiteContentProvider;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.db.UserInfoPreferences;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class MilkProvider extends SQLiteContentProvider implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String TAG = "MilkAssistant";
    /**
     * Helpers keyed by user id, so switching back to an earlier user reuses its helper instead of
     * building a second one for the same file. Callers check for a null or empty id first.
     */
    private Map<String, SQLiteOpenHelper> mDbHelperMap = new Hashtable<String, SQLiteOpenHelper>();
    private UserInfoPreferences mUserInfoPreferences;

    /**
     * 通知更新的URI
     */
    private Vector<Uri> mNotifyChangeUri;

    /**
     * A RuntimeException while opening the database is logged and reported as false instead of
     * propagating.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        try {
            return initialize();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cannot start provider", e);
            return false;
        }
    }

    private boolean initialize() {
        // mDb is opened only when a helper exists, that is when an id and a password are stored;
        // otherwise mDb keeps its earlier value, and the result reports whether it is set.
        if (getDatabaseHelper() != null) {
            mDb = getDatabaseHelper().getWritableDatabase();
            // Each successful call starts a new, empty notification list.
            mNotifyChangeUri = new Vector<Uri>();
        }
        return mDb != null;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        mUserInfoPreferences = UserInfoPreferences.getInstance();
        String userId = mUserInfoPreferences.getUserInfo().id;
        String pwd = mUserInfoPreferences.getUserInfo().password;
        // Registration happens on every call and before the login check, so a later login still
        // reaches onSharedPreferenceChanged even when no database opens now.
        mUserInfoPreferences.registerOnSharedPreferenceChangeListener(this);

        // Without both an id and a password there is no user database to open, so null is returned
        // and no helper is set.
        if (StringUtil.isNullOrEmpty(userId) || StringUtil.isNullOrEmpty(pwd)) {
            return null;
        }

        if (mDbHelperMap.get(userId) != null) {
            setDatabaseHelper(mDbHelperMap.get(userId));
        } else {
            MilkDatabaseHelper dbHelper = MilkDatabaseHelper.getNewInstance(getContext(), userId);
            mDbHelperMap.put(userId, dbHelper);
            setDatabaseHelper(dbHelper);
        }
        return mDbHelperMap.get(userId);
    }

    /**
     * Maps authority plus path to the codes below; the message and session paths come from
     * MilkUriField.UriQueryPath, not from the table names.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * These codes only need to be distinct and differ from UriMatcher.NO_MATCH;
     * getTableNameByMatch turns them back into table names.
     */
    private static final int EMPLOY = 1001;
    private static final int PROVINCE = 1002;
    private static final int CITY = 1003;
    private static final int AREA = 1004;

    private static final int CONTACT = 1005;
    private static final int MESSAGE =1006;
    private static final int SESSION = 1007;


    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(MilkUriField.AUTHORITY,MilkDatabaseHelper.Tables.EMPLOY, EMPLOY);
        sUriMatcher.addURI(MilkUriField.AUTHORITY,MilkDatabaseHelper.Tables.PROVINCE, PROVINCE);
        sUriMatcher.addURI(MilkUriField.AUTHORITY,MilkDatabaseHelper.Tables.CITY, CITY);
        sUriMatcher.addURI(MilkUriField.AUTHORITY,MilkDatabaseHelper.Tables.AREA, AREA);
        sUriMatcher.addURI(MilkUriField.AUTHORITY, MilkDatabaseHelper.Tables.CONTACT, CONTACT);
        sUriMatcher.addURI(MilkUriField.AUTHORITY, MilkUriField.UriQueryPath.MESSAGE, MESSAGE);
        sUriMatcher.addURI(MilkUriField.AUTHORITY, MilkUriField.UriQueryPath.SESSION, SESSION);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        long id = 0;
        Uri returnUri = null;
        int match = sUriMatcher.match(uri);
        String table = getTableNameByMatch(match);
        id = mDb.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id queues a
        // notification and yields a URI. For example, id 7 on the contact URI gives that URI with
        // "/7" appended, while a failed insert returns null.
        if (id > 0) {
            addNotifyChange(uri);
        }
        if (id > 0)
            returnUri = ContentUris.withAppendedId(uri, id);
        return returnUri;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int match = sUriMatcher.match(uri);
        String table = getTableNameByMatch(match);
        count = mDb.update(table, values, selection, selectionArgs);
        // Only a change of at least one row queues a notification; an update that matches nothing
        // sends none.
        if (count > 0) {
            addNotifyChange(uri);
        }
        return count;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        String table = getTableNameByMatch(match);
        int count = mDb.delete(table, selection, selectionArgs);
        if (count > 0) {
            addNotifyChange(uri);
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);
        String table = getTableNameByMatch(match);
        qb.setTables(table);
        // Reads mDb directly. The cursor watches the queried URI, so a later notifyChange for the
        // same table URI reaches its observers.
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder, null);

        // If no error, tell the cursor what uri it's watching.
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * 添加到通知更新列表
     *
     * @param uri
     */
    protected void addNotifyChange(Uri uri) {
        // Only queues the URI; observers hear nothing until notifyChange runs. Duplicates are
        // kept, and each copy is sent.
        mNotifyChangeUri.add(uri);
    }

    /**
     * 通知更新操作
     */
    @Override
    protected void notifyChange() {
        // Vector.add also locks the vector, so no URI can be queued while the list is being sent
        // and cleared.
        synchronized (mNotifyChangeUri) {
            ContentResolver contentResolver = getContext().getContentResolver();
            for (Uri uri : mNotifyChangeUri) {
                // A null observer means no observer is skipped, so the caller's own observers are
                // notified as well.
                contentResolver.notifyChange(uri, null);
            }
            mNotifyChangeUri.clear();
        }
    }

    /**
     * Returns null for any code not listed, including UriMatcher.NO_MATCH.
     */
    private String getTableNameByMatch(int match) {
        String table = null;
        switch (match) {
            case AREA:
                table = MilkDatabaseHelper.Tables.AREA;
                break;

            case CITY:
                table = MilkDatabaseHelper.Tables.CITY;
                break;

            case CONTACT:
                table = MilkDatabaseHelper.Tables.CONTACT;
                break;

            case EMPLOY:
                table = MilkDatabaseHelper.Tables.EMPLOY;
                break;

            case PROVINCE:
                table = MilkDatabaseHelper.Tables.PROVINCE;
                break;

            case MESSAGE:
                table=MilkDatabaseHelper.Tables.MESSAGE;
                break;

            case SESSION:
                table=MilkDatabaseHelper.Tables.SESSION;
                break;

            default:
                break;
        }
        return table;
    }

    /**
     * Same find-or-build as getDatabaseHelper, keyed by the id just saved; synchronized on the
     * provider so two concurrent calls cannot both build a helper for one id.
     */
    private synchronized void refreshDbHelper(String userId) {
        if (mDbHelperMap.get(userId) != null) {
            setDatabaseHelper(mDbHelperMap.get(userId));
        } else {
            MilkDatabaseHelper dbHelper = MilkDatabaseHelper.getNewInstance(getContext(), userId);
            mDbHelperMap.put(userId, dbHelper);
            setDatabaseHelper(dbHelper);
        }
        // Reopens mDb from the helper just set, so later operations go to the new user's file.
        initialize();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.d(TAG, "onSharedPreferenceChanged");

        // Only a change of the user id key switches databases; changes to the password, token or
        // switches are ignored here.
        if (StringUtil.equals(key, UserInfoPreferences.USRID)) {
            String userId = mUserInfoPreferences.getUserInfo().id;
            // 当userId为空的时候表示退出登录，这时候不需要刷新Db helper，保持上次登录的dbhelper
            if (!StringUtil.isNullOrEmpty(userId)) {

                refreshDbHelper(userId);
            }
        }
    }
}

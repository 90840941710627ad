/*
 * Creates and opens the app's SQLite database, with one file per user id, and defines the names of
 * its seven tables and their columns. A static field holds the last helper made: getInstance
 * builds a helper without a user id only if none is stored yet, while getNewInstance always
 * replaces it with one bound to a user id. On first open SQLiteOpenHelper calls onCreate, which
 * runs every table builder inside one transaction. The Columns and Tables interfaces give the same
 * string constants to those builders and to the code that queries the tables.
 */
package cn.mireno.milk.db.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.minovel.lib.log.Logger;

public class MilkDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "MilkDatabaseHelper";
    /**
     * Base file name; the per-user constructor puts "_" and the user id between it and the suffix.
     */
    private static final String DATABASE_NAME_STR = "milk_assitant";
    private static final String DATABASE_NAME_SUFFIX = ".db";
    /**
     * Version passed to SQLiteOpenHelper; a file already at this version skips onCreate when
     * opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 数据库单例变量
     */
    private static MilkDatabaseHelper sSingleton = null;

    /**
     * Opens "milk_assitant.db", a file tied to no user id.
     */
    private MilkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME_STR + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
    }

    /**
     * For user id "42" the file is "milk_assitant_42.db", so each user gets separate tables; the
     * id is used as given, and an empty id yields "milk_assitant_.db".
     */
    private MilkDatabaseHelper(Context context, String userId) {
        super(context, DATABASE_NAME_STR + "_" + userId + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
        Logger.i(TAG, "init OAMOBILESQLiteOpenHelper()  userId : " + userId);
    }

    /**
     * Returns whatever helper is stored, which may be a per-user one set earlier by
     * getNewInstance; the context is used only when nothing is stored yet.
     */
    public static synchronized MilkDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new MilkDatabaseHelper(context);
        }
        return sSingleton;
    }

    /**
     * Builds a new helper on every call, even for an id seen before, and replaces the stored one;
     * MilkProvider checks its own map first, so it calls this once per user id.
     */
    public static synchronized MilkDatabaseHelper getNewInstance(Context context, String userId) {
        sSingleton = new MilkDatabaseHelper(context, userId);
        return sSingleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All seven CREATE statements run in one transaction, so a failure leaves none of the
        // tables behind rather than a partial schema.
        db.beginTransaction();
        try {
            createTableContact(db);
            createTableEmploy(db);
            createTableProvince(db);
            createTableCity(db);
            createTableArea(db);
            createTableMessage(db);
            createTableSession(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged, not rethrown; because setTransactionSuccessful was
            // skipped, endTransaction rolls back the tables created so far.
            Logger.e(TAG, "create table exception: ", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls this when an existing file carries a lower version than
     * DATABASE_VERSION; the body leaves its tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Column names for the contact table: _ID is the autoincrement key and every other column is
     * TEXT.
     */
    public interface ContactColumns {
        String _ID = "_id";
        String CONTACT_ID = "contact_id";
        String NAME = "name";
        String PICTURE = "picture";
        String TYPE = "type";

        String PINGYIN = "pingyin";
    }

    /**
     * Same layout as the contact table, with EMPLOY_ID in place of CONTACT_ID.
     */
    public interface EmployColumns {
        String _ID = "_id";
        String EMPLOY_ID = "employ_id";
        String NAME = "name";
        String PICTURE = "picture";
        String TYPE = "type";
        String PINGYIN = "pingyin";
    }

    /**
     * Province rows carry a CODE that city rows refer to through CityColumns.PROVINCECODE.
     */
    public interface ProvinceColumns {
        String _ID = "_id";
        String ID = "id";
        String NAME = "name";
        String CODE = "code";
    }

    /**
     * A city's CODE is what area rows refer to through AreaColumns.CITYCODE; no foreign key
     * enforces either link.
     */
    public interface CityColumns {
        String _ID = "_id";
        String ID = "id";
        String NAME = "name";
        String PROVINCECODE = "provincecode";
        String CODE = "code";
    }

    public interface AreaColumns {
        String _ID = "_id";
        String ID = "id";
        String NAME = "name";
        String CITYCODE = "citycode";
        String CODE = "code";
    }

    /**
     * ISREAD, ISCOMMSG, ISSUCCESS and CREATETIME are declared TEXT, so numbers written to them are
     * stored and compared as strings.
     */
    public interface MessageColumns {
        String _ID = "_id";
        String USERID = "userid";
        String USER_PIC = "user_pic";
        String TARGETUSERID = "targetuserid";
        String TARGETNAME="target_name";
        String TARGETPICTURE="target_pitcure";
        String CONTENT="content";
        String MESSAGETYPE="message_type";
        String ISREAD="isRead";
        String ISCOMMSG="IsComMsg";
        String ISSUCCESS="IsSuccess";
        String CREATETIME="create_time";

    }

    /**
     * COUNT is TEXT as well, so ordering by it compares characters: "10" sorts before "9".
     */
    public interface SessionColumns {
        String _ID = "_id";
        String CONTENT = "content";
        String CHATTYPE = "chattype";
        String TARGETNAME = "target_name";
        String TARGETPICTURE="target_pitcure";
        String TARGETUSERID="targetuserid";
        String CREATETIME="create_time";
        String COUNT="count";
        String MESSAGETYPE="message_type";
    }

    /**
     * Table names used both in the CREATE statements below and by MilkProvider when it maps a URI
     * code back to a table.
     */
    public interface Tables {
        String CONTACT = "contact";
        String EMPLOY = "employ";
        String PROVINCE = "province";
        String CITY = "city";
        String AREA = "area";
        String MESSAGE="message_info";
        String SESSION="session_info";
    }

    /**
     * Builds "CREATE TABLE contact ( _id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, name
     * TEXT, picture TEXT, type TEXT, pingyin TEXT );". Without IF NOT EXISTS, execSQL throws if
     * the table already exists, so call it only on a database that lacks the table, as onCreate
     * does.
     */
    public void createTableContact(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.CONTACT);
        sql.append(" ( ");
        sql.append(ContactColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(ContactColumns.CONTACT_ID + " TEXT, ");
        sql.append(ContactColumns.NAME + " TEXT, ");
        sql.append(ContactColumns.PICTURE + " TEXT, ");
        sql.append(ContactColumns.TYPE + " TEXT, ");
        // The last column has no trailing comma; a column added after it must add one here.
        sql.append(ContactColumns.PINGYIN + " TEXT");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create contact success");
    }

    /**
     * Same pattern as createTableContact, producing the employ table from EmployColumns.
     */
    public void createTableEmploy(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.EMPLOY);
        sql.append(" ( ");
        sql.append(EmployColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(EmployColumns.EMPLOY_ID + " TEXT, ");
        sql.append(EmployColumns.NAME + " TEXT, ");
        sql.append(EmployColumns.PICTURE + " TEXT, ");
        sql.append(EmployColumns.TYPE + " TEXT, ");
        sql.append(EmployColumns.PINGYIN + " TEXT");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create employ success");
    }

    /**
     * Produces "CREATE TABLE province ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT,
     * code TEXT );".
     */
    public void createTableProvince(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.PROVINCE);
        sql.append(" ( ");
        sql.append(ProvinceColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(ProvinceColumns.ID + " TEXT, ");
        sql.append(ProvinceColumns.NAME + " TEXT, ");
        sql.append(ProvinceColumns.CODE + " TEXT");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create province success");
    }

    /**
     * Same pattern for the city table, which adds provincecode between name and code.
     */
    public void createTableCity(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.CITY);
        sql.append(" ( ");
        sql.append(CityColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(CityColumns.ID + " TEXT, ");
        sql.append(CityColumns.NAME + " TEXT, ");
        sql.append(CityColumns.PROVINCECODE + " TEXT, ");
        sql.append(CityColumns.CODE + " TEXT");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create city success");
    }

    /**
     * Same pattern for the area table, which adds citycode between name and code.
     */
    public void createTableArea(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.AREA);
        sql.append(" ( ");
        sql.append(AreaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(AreaColumns.ID + " TEXT, ");
        sql.append(AreaColumns.NAME + " TEXT, ");
        sql.append(AreaColumns.CITYCODE + " TEXT, ");
        sql.append(AreaColumns.CODE + " TEXT");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create area success");
    }


    /**
     * Builds the message_info table with eleven TEXT columns after _id; the column order follows
     * the appends below.
     */
    public void createTableMessage(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.MESSAGE);
        sql.append(" ( ");
        sql.append(MessageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(MessageColumns.USERID + " TEXT, ");
        sql.append(MessageColumns.USER_PIC + " TEXT, ");
        sql.append(MessageColumns.TARGETUSERID + " TEXT, ");
        sql.append(MessageColumns.TARGETNAME + " TEXT, ");
        sql.append(MessageColumns.TARGETPICTURE + " TEXT, ");
        sql.append(MessageColumns.CONTENT + " TEXT, ");
        sql.append(MessageColumns.MESSAGETYPE + " TEXT, ");
        sql.append(MessageColumns.ISREAD + " TEXT, ");
        sql.append(MessageColumns.ISCOMMSG + " TEXT, ");
        sql.append(MessageColumns.ISSUCCESS + " TEXT, ");
        sql.append(MessageColumns.CREATETIME + " TEXT ");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create message_info success");
    }

    /**
     * Builds the session_info table; any column added later has to come before the closing " );"
     * with a comma on the previous line.
     */
    public void createTableSession(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + Tables.SESSION);
        sql.append(" ( ");
        sql.append(SessionColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(SessionColumns.CONTENT + " TEXT, ");
        sql.append(SessionColumns.CHATTYPE + " TEXT, ");
        sql.append(SessionColumns.TARGETNAME + " TEXT, ");
        sql.append(SessionColumns.TARGETPICTURE + " TEXT, ");
        sql.append(SessionColumns.TARGETUSERID + " TEXT, ");
        sql.append(SessionColumns.CREATETIME + " TEXT, ");
        sql.append(SessionColumns.COUNT + " TEXT, ");
        sql.append(SessionColumns.MESSAGETYPE + " TEXT ");
        sql.append(" );");

        db.execSQL(sql.toString());
        Logger.d(TAG, "create session_info success");
    }

}

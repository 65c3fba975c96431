/*
 * Defines the app's SQLite schema and creates or migrates it through SQLiteOpenHelper. Table names
 * are public constants that other classes pass to query, insert and update, and each table's
 * CREATE statement is kept in a field. onCreate runs all of these statements for a fresh install.
 * When the stored version is lower than DB_VERSION, onUpgrade walks each later version and calls
 * the matching step, which drops one table and recreates it. Every statement uses IF NOT EXISTS,
 * so running it against an existing table leaves that table and its rows alone.
 */
package zaldania.app.terminal.Utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {
    public static final String DB_NAME = "terminal";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened; a version with no case in onUpgrade's switch gets no migration.
     */
    public static final int DB_VERSION = 3;// 2 - add "COURSES", 3 - add "PING"

    /**
     * These names are used as SQL identifiers directly, both here and by callers such as Profiles.
     */
    public static final String T_USER = "USER";
    public static final String T_CONFIGURATION = "CONFIG";
    public static final String T_COMISSION = "COMISSION";
    public static final String T_PIN = "PIN";
    public static final String T_PAYMENTS = "PAYMENTS";
    public static final String T_SETTINGS = "SETTINGS";
    public static final String T_MESSAGES = "MESSAGES";
    public static final String T_COURSES = "COURSES";
    public static final String T_PING = "PING";

    private String tag = "DataBase";

    /**
     * Passing null for the factory selects the default cursor factory; the file is only opened or
     * created when a readable or writable database is first requested.
     */
    public DataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Every table except PING and PIN has a profileID column, which is how one user's rows are
     * picked out. No column is declared a key or unique, so inserting the same profileID twice
     * leaves two rows.
     */
    private final String TABLE_CONFIGURATION_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_CONFIGURATION + "("+
                    "profileID NUMERIC," +
                    "tid NUMERIC," +
                    "pid NUMERIC," +
                    "pname TEXT," +
                    "cms NUMERIC," +
                    "cnl NUMERIC," +
                    "minsum NUMERIC," +
                    "maxsum NUMERIC," +
                    "sorting NUMERIC," +
                    "lf NUMERIC," +
                    "lt NUMERIC," +
                    "field NUMERIC," +
                    "currency NUMERIC" +
                    ");";

    private final String TABLE_PAYMENTS_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_PAYMENTS + "("+
                    "profileID NUMERIC," +
                    "status NUMERIC," +
                    "resultCode NUMERIC," +
                    "trn TEXT," +
                    "fsum NUMERIC," +
                    "tsum NUMERIC," +
                    "pid NUMERIC," +
                    "account TEXT," +
                    "time NUMERIC" +
                    ");";

    private final String TABLE_COURSES_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_COURSES + "("+
                    "profileID NUMERIC," +
                    "curID NUMERIC," +
                    "curName TEXT," +
                    "cur TEXT" +
                    ");";

    private final String TABLE_COMISSION_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_COMISSION + "("+
                    "profileID NUMERIC," +
                    "pid NUMERIC," +
                    "commis NUMERIC," +
                    "prefix TEXT" +
                    ");";

    private final String TABLE_USER_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_USER + "("+
                    "profileID NUMERIC," +
                    "profileName TEXT," +
                    "terminalNumber NUMERIC," +
                    "login TEXT," +
                    "password TEXT," +
                    "passwordMD5 TEXT," +
                    "id_agent TEXT," +
                    "agent_name TEXT" +
                    ");";

    private final String TABLE_SETTINGS_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_SETTINGS + "("+
                    "profileID NUMERIC," +
                    "days NUMERIC," +
                    "comission NUMERIC," +
                    "messages NUMERIC" +
                    ");";

    private final String TABLE_MESSAGES_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_MESSAGES + "("+
                    "profileID NUMERIC," +
                    "status NUMERIC," +
                    "nid NUMERIC," +
                    "dt TEXT," +
                    "title TEXT," +
                    "body TEXT," +
                    "time NUMERIC" +
                    ");";

    private final String TABLE_PING_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_PING + "(" +
                    "id NUMERIC," +
                    "time NUMERIC" +
                    ");";

    private final String TABLE_PIN_CREATE =
            "CREATE TABLE IF NOT EXISTS " + T_PIN + "("+
                    "pin NUMERIC" +
                    ");";

    /**
     * Runs only when no database file exists yet. A fresh install at version 3 never goes through
     * onUpgrade, so this list must also include the COURSES and PING tables that the upgrade steps
     * add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CONFIGURATION_CREATE);
        db.execSQL(TABLE_PAYMENTS_CREATE);
        db.execSQL(TABLE_COMISSION_CREATE);
        db.execSQL(TABLE_COURSES_CREATE);
        db.execSQL(TABLE_USER_CREATE);
        db.execSQL(TABLE_PIN_CREATE);
        db.execSQL(TABLE_SETTINGS_CREATE);
        db.execSQL(TABLE_MESSAGES_CREATE);
        db.execSQL(TABLE_PING_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies every version after oldVersion up to and including newVersion, in order. For
        // example, oldVersion 1 and newVersion 3 give i = 2 and then i = 3, so both steps run.
        for (int i = oldVersion + 1; i < newVersion + 1; i++) {
            switch (i) {
                case 2:
                    upgredeToVersion_2(db);
                    break;
                case 3:
                    upgredeToVersion_3(db);
                    break;
            }
        }
    }

    /**
     * Rebuilds COURSES with the current schema, which discards any rows it held. The drop and the
     * create share one transaction.
     */
    public void upgredeToVersion_2(SQLiteDatabase db) {
        db.beginTransaction();
        try {

            // 1. Delete old table
            try {
                db.execSQL("DROP TABLE " + T_COURSES + ";");
            } catch (SQLException ignored) {
            }

            // 2. Recreate table
            db.execSQL(TABLE_COURSES_CREATE);
            // The transaction commits only if it is marked successful before endTransaction. If
            // the CREATE throws, the drop is rolled back as well.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern as the version 2 step, applied to PING: the old table is dropped with its rows
     * and then recreated.
     */
    public void upgredeToVersion_3(SQLiteDatabase db) {
        db.beginTransaction();
        try {

            // 1. Delete old table
            try {
                db.execSQL("DROP TABLE " + T_PING + ";");
            } catch (SQLException ignored) {
            }

            // 2. Recreate table
            db.execSQL(TABLE_PING_CREATE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Keeps the active user's profile in static fields and moves it between those fields and the USER
 * table. readUserConfig fills the fields from rows with a given profileID. writeUserConfig inserts
 * the fields as a new row, and updateUserConfig overwrites matching rows from explicit arguments.
 * checkUserConfig reports whether any row has a given terminal number. Because the fields are
 * static, all callers in the process share one current profile, and each method opens its own
 * helper and closes the database before returning.
 */
package zaldania.app.terminal.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Profiles {
    public static String tag = "Profiles";

    /**
     * These hold whatever readUserConfig last loaded or a caller assigned, and writeUserConfig
     * persists exactly these values.
     */
    public static int profileID;
    public static String profileName;
    public static String terminalNumber;
    public static String login;
    public static String password;
    public static String passwordMD5;
    public static String id_agent;
    public static String agent_name;

    public static void readUserConfig(Context context, int profileID) {
        DataBase dB = new DataBase(context);
        SQLiteDatabase dataBase = dB.getReadableDatabase();
        Cursor cursor = dataBase.query(DataBase.T_USER, null, "profileID="+profileID, null, null, null, null);
        // When no row matches, the fields keep their previous values and only an error is logged.
        if (cursor.moveToFirst()) {
            int column_profileID = cursor.getColumnIndex("profileID");
            int column_profileName = cursor.getColumnIndex("profileName");
            int column_terminalNumber = cursor.getColumnIndex("terminalNumber");
            int column_login = cursor.getColumnIndex("login");
            int column_password = cursor.getColumnIndex("password");
            int column_passwordMD5 = cursor.getColumnIndex("passwordMD5");
            int column_id_agent = cursor.getColumnIndex("id_agent");
            int column_agent_name = cursor.getColumnIndex("agent_name");
            // Each matching row overwrites all the fields, so if several rows share a profileID,
            // the last row the cursor returns wins.
            do {
                Profiles.profileID = cursor.getInt(column_profileID);
                Profiles.profileName = cursor.getString(column_profileName);
                // The column is read as an int and turned into text by concatenation; for example,
                // 1234 becomes "1234".
                Profiles.terminalNumber = cursor.getInt(column_terminalNumber) + "";
                Profiles.login = cursor.getString(column_login);
                Profiles.password = cursor.getString(column_password);
                Profiles.passwordMD5 = cursor.getString(column_passwordMD5);
                Profiles.id_agent = cursor.getString(column_id_agent);
                Profiles.agent_name = cursor.getString(column_agent_name);
            } while (cursor.moveToNext());
        } else Log.e(tag, "User dataBase = 0 rows");
        cursor.close();
        dataBase.close();
    }

    /**
     * Sets every column except profileID on the rows whose profileID matches. If no row matches,
     * nothing is written and no row is added.
     */
    public static void updateUserConfig(int profileID, String profileName,
                                        String terminalNumber, String login,
                                        String password, String passwordMD5,
                                        String idAgent, String agent_name,
                                        String serial, Context context) {
        DataBase dB = new DataBase(context);
        SQLiteDatabase dataBase = dB.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("profileName", profileName);
        contentValues.put("terminalNumber", terminalNumber);
        contentValues.put("login", login);
        contentValues.put("password", password);
        contentValues.put("passwordMD5", passwordMD5);
        contentValues.put("id_agent", idAgent);
        contentValues.put("agent_name", agent_name);
        dataBase.update(DataBase.T_USER, contentValues, "profileID="+profileID, null);
        dataBase.close();
    }

    public static void writeUserConfig(Context context) {
        DataBase dB = new DataBase(context);
        SQLiteDatabase dataBase = dB.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("profileID", Profiles.profileID);
        contentValues.put("profileName", Profiles.profileName);
        contentValues.put("terminalNumber", Profiles.terminalNumber);
        contentValues.put("login", Profiles.login);
        contentValues.put("password", Profiles.password);
        contentValues.put("passwordMD5", Profiles.passwordMD5);
        contentValues.put("id_agent", Profiles.id_agent);
        contentValues.put("agent_name", Profiles.agent_name);
        // Adds a row without looking for an existing profileID, so calling this twice for the same
        // profile stores two rows.
        dataBase.insert(DataBase.T_USER, null, contentValues);
        dataBase.close();
    }

    public static boolean checkUserConfig(Context context, String terminalNUM){
        DataBase dB = new DataBase(context);
        SQLiteDatabase dataBase = dB.getReadableDatabase();
        // The terminal number is bound as a parameter. The result is true when one or more rows
        // match.
        Cursor user = dataBase.query(DataBase.T_USER, null, "terminalNumber=?",
                new String[]{String.valueOf(terminalNUM)}, null, null, null);
        boolean result = user.getCount() > 0;
        user.close();
        dataBase.close();
        return result;
    }
}

/*
 * Builds XML request strings for the server from terminal credentials and wraps them in
 * XMLRequestItem objects that Connection executes. Credentials come from the USER table for a
 * profile ID, which is either the given one or the lastProfileID preference (default 1). They can
 * also come straight from constructor arguments, in which case the password is MD5-hashed first.
 * getRrquestItemByTypeWithParams builds the XML text for a request type and tags the item with the
 * profile ID, which the config and rewards parsers later receive.
 */
package zaldania.app.terminal.Utils.Connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.MD5;

public class XMLRequest {

    /**
     * Request type codes; only PING, GET_CONFIG_2 and DEALER_REWARDS get a request name below and
     * a parser in Connection.
     */
    public static final int TPRequestTypeUndefined = -1;
    public static final int TPRequestTypePay = 1;
    public static final int TPRequestTypeGET_CONFIG_2 = 0;
    public static final int TPRequestTypeABONENT_INFO = 3;
    public static final int TPRequestTypePAYMENT_CANCEL_REQUEST = 4;
    public static final int TPRequestTypeGET_BALANCE = 5;
    public static final int TPRequestTypeSEARCH_PAY = 6;
    public static final int TPRequestTypeDAYLY_REPORT = 7;
    public static final int TPRequestTypeREPORT_PERIOD = 8;
    public static final int TPRequestTypeHISTORY_CASH = 9;
    public static final int TPRequestTypeGET_SHORT_MESSAGE = 10;
    public static final int TPRequestTypePING = 11;
    public static final int TPRequestTypeDEALER_REWARDS = 12;

    private String tag = "XMLRequest";
    private String profileID = null;
    private String terminalNumber = null;
    private String login = null;
    private String password = null;
    /**
     * Only the five-argument constructor assigns serial.
     */
    private String serial = null;

    private Context context;

    public XMLRequest(Context context) {
        super();
        this.context = context;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // With no stored preference the default int 1 becomes the profile ID "1".
        this.profileID = String.valueOf(preferences.getInt("lastProfileID", 1));
        getUserAuthData(profileID);
    }

    public XMLRequest(Context context, String pid) {
        super();
        this.context = context;
        // A null pid falls back to the stored last profile, as the one-argument constructor does.
        if (pid == null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            this.profileID = String.valueOf(preferences.getInt("lastProfileID", 1));
        } else {
            this.profileID = pid;
        }
        getUserAuthData(profileID);
    }

    /**
     * This constructor skips the database, so profileID stays null and items built from it carry a
     * null profile.
     */
    public XMLRequest(Context context, String terminalNumber, String login, String password, String serial) {
        super();
        this.context = context;
        this.terminalNumber = terminalNumber;
        this.login = login;
        // The plain password is hashed here, whereas getUserAuthData copies the passwordMD5 column
        // unchanged.
        this.password = new MD5().md5(password);
        this.serial = serial;
    }

    /**
     * Получаем данные пользователя из sqlite
     */
    private void getUserAuthData(String id) {

        DataBase dbHelper = new DataBase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("USER", null, "profileID=?", new String[]{id}, null,
                null, null);
        // With no matching row the credential fields stay null and the failure is only logged.
        if (cursor.moveToFirst()) {

            int numColumn = cursor.getColumnIndex("terminalNumber");
            int loginColumn = cursor.getColumnIndex("login");
            int passColumn = cursor.getColumnIndex("passwordMD5");

            // If several rows share the profile ID, each pass overwrites the fields, so the last
            // row wins.
            do {
                // The terminal number is read as an int and turned into text, e.g. 42 becomes
                // "42".
                this.terminalNumber = "" + cursor.getInt(numColumn);
                this.login = cursor.getString(loginColumn);
                this.password = cursor.getString(passColumn);
            } while (cursor.moveToNext());

        } else {
            Log.e(tag, "User dataBase = 0 rows");
        }
        // Cursor and database are closed on every call, since a new helper is opened each time.
        cursor.close();
        db.close();
    }

    public static String getApplicationVersion(Context context) {

        String version = null;
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(context.getClass().getSimpleName(),
                    "Could not get version from manifest.");
        }
        // Falls back to "unknown" when the package lookup fails or the manifest has no version
        // name.
        return (version == null) ? "unknown" : version;
    }

    /**
     * Формирует и возвращает текстовую строку запроса
     * according to type(TPRequest) and params
     */
    public String getRrquestStringByTypeWithParams(int type, Map<String, Object> params) {

        final String PING = "PING";
        final String DEALER_REWARDS = "DEALER_REWARDS";
        final String GET_CONFIG = "GET_CONFIG_2";

        String typeRequest = null;
        String result = "";

        switch (type) {

            case TPRequestTypePING:
                typeRequest = PING;
                break;
            case TPRequestTypeGET_CONFIG_2:
                typeRequest = GET_CONFIG;
                break;

            case TPRequestTypeDEALER_REWARDS:
                typeRequest = DEALER_REWARDS;
                break;

            default:
                break;
        }

        // Elements are written in a fixed order: version, requestNum, terminalNum, login,
        // password, clientType, serial.
        result += "<?xml version='1.0' encoding='utf-8'?>\n";

        result += "<request>\n";

        result += "<version>"
                + getApplicationVersion(context) + "</version>\n";
        // The type code is sent as its name, e.g. TPRequestTypePING (11) produces
        // <requestNum>PING</requestNum>.
        result += "<requestNum>" + typeRequest + "</requestNum>\n";

        result += "<terminalNum>" + terminalNumber + "</terminalNum>\n";
        result += "<login>" + login + "</login>\n";
        result += "<password>" + password + "</password>\n";
        result += "<clientType>ANDROID</clientType>\n";
        result += "<serial>" + serial + "</serial>\n";

        result += "</request>\n";

        return result;
    }

    /**
     * Inner class, so each item is created through an XMLRequest instance. It holds the request
     * text and type, the reply once Connection stores a non-empty one, and the profile ID for the
     * parsers.
     */
    public class XMLRequestItem {

        private int requestType;
        private String request = null;
        private String response = null;
        private String requestFromProfile = null;

        public XMLRequestItem(int requestType, String request) {
            super();
            this.request = request;
            this.requestType = requestType;
        }

        public String getRequestString() {
            return request;
        }

        public int getRequestType() {
            return requestType;
        }

        public String getResponseString() {
            return response;
        }

        public void setResponseString(String response) {
            this.response = response;
        }

        public String getRequestFromProfile() {
            return requestFromProfile;
        }

        public void setRequestFromProfile(String requestFromProfile) {
            this.requestFromProfile = requestFromProfile;
        }
    }


    /**
     * Возвращает объект XMLRequestItem сформированный в соответсвии с type(TPRequest) и params
     */
    public XMLRequestItem getRrquestItemByTypeWithParams(int type, Map<String, Object> params) {

        String requestString = getRrquestStringByTypeWithParams(type, params);

        if (requestString == null) {
            return null;
        }

        XMLRequestItem item = new XMLRequestItem(type, requestString);

        // The profile ID travels with the item so the GET_CONFIG_2 and DEALER_REWARDS parsers know
        // which profile the reply belongs to.
        item.setRequestFromProfile(this.profileID);

        return item;
    }
}

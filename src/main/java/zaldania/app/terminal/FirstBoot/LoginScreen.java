/*
 * Collects a profile name, terminal number, login and password, then sends the terminal, login and
 * MD5 of the password through XMLRequest.GET_CONFIG_2 and stores the reply. onCreate starts with
 * empty fields or, when the launching intent carries edit=true, preloads name, terminal and login
 * from the USER table via getProfileToEdit. The Save listener builds an anonymous XMLResponse:
 * parsing checks the result code and, on "0", rewrites the profile's CONFIG rows from the prv
 * elements and reads the agent data. afterParsing then uses the fields parsing set to write or
 * update the profile through Profiles and either finishes this screen or opens MainMenu on first
 * boot. New profile IDs come from the accountIDCount counter in default shared preferences.
 */
package zaldania.app.terminal.FirstBoot;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.MainMenu;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.MD5;
import zaldania.app.terminal.Utils.Profiles;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

/**
 * Works in two modes chosen by the edit extra: create a new profile or edit the one given by the
 * profileID extra. Both modes share the same Save listener.
 */
public class LoginScreen extends AppCompatActivity {
    /**
     * Read once in onCreate from the edit extra, which defaults to false. The Save listener and
     * both response callbacks branch on it.
     */
    public boolean editProfile;
    /**
     * Only set in edit mode. It selects which USER row is preloaded and which CONFIG rows are
     * replaced after a successful reply.
     */
    public int editProfileID ;
    public String[] editProfileInfo = new String[3]; // [0] - newName, [1] - newTerminal, [2] - login

    /**
     * Form fields bound in onCreate. The response callbacks read them again after the reply, so
     * they must still hold the submitted values.
     */
    private EditText AccountName, TerminalNum, Login, Password;

    public MD5 md5;
    /**
     * Hex digest of the entered password, computed on each Save press. It is sent in the request
     * and later passed to Profiles together with the plain password.
     */
    public String passwordMD5;


    /**
     * Starts as accountIDCount + 1 on each Save press. In edit mode parsing overwrites it with
     * editProfileID, so CONFIG rows keep the edited profile's ID.
     */
    public int newProfileID;
    /**
     * Filled by parsing from the id_agent and name elements. afterParsing reads both values when
     * it writes the profile.
     */
    public String id_agent;
    public String agent_name;

    private String tag = "LoginScreen";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        setTitle(getString(R.string.Settings_CreateProfile));

        AccountName = (EditText) findViewById(R.id.LoginScreen_AccountName);
        TerminalNum = (EditText) findViewById(R.id.LoginScreen_terminalNum);
        Login = (EditText) findViewById(R.id.LoginScreen_login);
        Password = (EditText) findViewById(R.id.LoginScreen_password);

        // The profileID extra is read as a String and parsed, so a non-numeric value throws
        // NumberFormatException before the form is shown.
        editProfile = getIntent().getBooleanExtra("edit",false);
        if (editProfile) {
            setTitle(R.string.Settings_EditProfile);
            // The terminal number cannot change while editing. The duplicate-terminal check in the
            // Save listener is skipped in this mode as well.
            TerminalNum.setEnabled(false);

            editProfileID = Integer.parseInt(getIntent().getExtras().getString("profileID"));
            getProfileToEdit(editProfileID);
            AccountName.setText(editProfileInfo[0]);
            TerminalNum.setText(editProfileInfo[1]);
            Login.setText(editProfileInfo[2]);
        }


        Button Save = (Button) findViewById(R.id.LoginScreen_Save);
        Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields must be non-empty, including the password in edit mode, because
                // the MD5 of the password is sent with every request. Otherwise only the
                // empty-fields toast is shown.
                if (AccountName.getText().length()!=0 &&
                        TerminalNum.getText().length()!=0 &&
                        Login.getText().length()!=0 &&
                        Password.getText().length()!=0) {
                    md5 = new MD5();
                    passwordMD5 = md5.md5(Password.getText().toString());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
                    // Derived from the stored counter, for example accountIDCount 3 gives 4. The
                    // counter itself is only advanced after a successful reply, so a failed
                    // attempt leaves 3 and the next try reuses 4.
                    newProfileID = prefs.getInt("accountIDCount",0)+1;

                    // The static Profiles fields are filled before the duplicate check and before
                    // the request. id_agent and agent_name are added to them in parsing, and
                    // writeUserConfig is later called with only a context.
                    if (!editProfile) { // Создание нового профиля
                        Profiles.profileID=newProfileID;
                        Profiles.profileName = AccountName.getText().toString();
                        Profiles.login = Login.getText().toString();
                        Profiles.terminalNumber = TerminalNum.getText().toString();
                        Profiles.password = Password.getText().toString();
                        Profiles.passwordMD5 = passwordMD5;

                        // A terminal number that already has a profile stops here. No request is
                        // sent and accountIDCount is left unchanged.
                        boolean profileExist = Profiles.checkUserConfig(getApplicationContext(), TerminalNum.getText().toString());
                        if (profileExist) {
                            Toast.makeText(getApplicationContext(), R.string.ALERT_ProfileExist,Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Declared final so the anonymous response class can use it. It is only
                    // committed when a new profile gets result code "0".
                    final SharedPreferences.Editor editor = prefs.edit();
                    final XMLRequest request = new XMLRequest(LoginScreen.this);
                    // The request body is built now from the current field values. The reply is
                    // handled in the two overridden callbacks below, and afterParsing relies on
                    // the fields that parsing fills.
                    final XMLResponse GenerationResponse = new XMLResponse(
                            request.GET_CONFIG_2(
                                    editProfile,
                                    TerminalNum.getText().toString(),
                                    Login.getText().toString(),
                                    passwordMD5
                            ),LoginScreen.this) {

                                    // Shared between parsing and afterParsing. resultCode decides
                                    // every branch after the reply, and Messages, taken from the
                                    // isShortMessage element, is stored in the SETTINGS row of a
                                    // new profile.
                                    String resultCode;
                                    String Messages;
                        @Override
                        public void parsing(String strr) {
                            // When VeryfyXML returns null, nothing in this method runs, so
                            // resultCode and Messages keep their previous values.
                            dom = VeryfyXML(strr);
                            if (dom != null) {
                                root = dom.getDocumentElement();

                                //Проверка кода возврата: узнаем прошёл ли запрос успешно
                                resultCode = resultCodeCheck();
                                // Database changes happen only on "0". Any other code leaves
                                // CONFIG, USER and the preference counter as they were.
                                if (resultCode.equals("0")) {
                                    DataBase mDataBase = new DataBase(LoginScreen.this);
                                    SQLiteDatabase db = mDataBase.getWritableDatabase();

                                    if (!editProfile) { // Это новый профиль
                                        // Committing here makes the ID used by this reply
                                        // permanent. The next new profile then gets one more, for
                                        // example 4 becomes 5.
                                        editor.putInt("accountIDCount", newProfileID); // Увеличиваем id профиля
                                        editor.commit();
                                    } else { // Это профиль для обновления
                                        // Removes the edited profile's old CONFIG rows that have
                                        // pid above 0, so the reply replaces them instead of
                                        // adding duplicates. Rows with pid 0 or less are kept.
                                        db.delete("CONFIG", "pid>0 AND profileID="+editProfileID,null);
                                        newProfileID = editProfileID;
                                    }

                                    // Работа над списком услуг
                                    ContentValues CONFIGValues = new ContentValues();

                                    Log.v(tag,"Create element");

                                    // Logs the requestNum text. A reply without a requestNum
                                    // element throws here before any CONFIG row is inserted.
                                    Log.v("Parsing",root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue());
                                    // Each prv element becomes one CONFIG row. Every element must
                                    // carry all the attributes read below, because a missing one
                                    // makes getNamedItem return null and the following
                                    // getNodeValue throws.
                                    NodeList item = root.getElementsByTagName("prv");
                                    for (int i = 0; i < item.getLength(); i++) {
                                        Node map = item.item(i);
                                        NamedNodeMap Attr = map.getAttributes();
                                        // The same ContentValues object is reused for every
                                        // element. Each put overwrites the previous element's
                                        // value for that key, so each insert carries only the
                                        // current element's data.
                                        CONFIGValues.put("profileID", newProfileID);
                                        CONFIGValues.put("pid", Attr.getNamedItem("pid").getNodeValue());
                                        CONFIGValues.put("pname", Attr.getNamedItem("pname").getNodeValue());
                                        CONFIGValues.put("tid", Attr.getNamedItem("tid").getNodeValue());
                                        CONFIGValues.put("cms", Attr.getNamedItem("cms").getNodeValue());
                                        CONFIGValues.put("cnl", Attr.getNamedItem("cnl").getNodeValue());
                                        CONFIGValues.put("minsum", Attr.getNamedItem("minsum").getNodeValue());
                                        CONFIGValues.put("maxsum", Attr.getNamedItem("maxsum").getNodeValue());
                                        CONFIGValues.put("sorting", Attr.getNamedItem("sorting").getNodeValue());
                                        CONFIGValues.put("lf", Attr.getNamedItem("lf").getNodeValue());
                                        CONFIGValues.put("lt", Attr.getNamedItem("lt").getNodeValue());
                                        // The l attribute is not stored in CONFIG. It only appears
                                        // in the log line below.
                                        String lValue = Attr.getNamedItem("l").getNodeValue();

                                        // Определяем страницу (поле) услуги по её pid
                                        int pageID = 5;
                                        // The pid must be a decimal integer, otherwise parseInt
                                        // throws NumberFormatException and the rest of the reply
                                        // is not processed.
                                        int currPID = Integer.parseInt(Attr.getNamedItem("pid").getNodeValue());
                                        switch (currPID) {
                                            case 416:
                                            case 417:
                                            case 424:
                                            case 438:
                                            case 451:
                                            case 452:
                                            case 455:
                                            case 460:
                                            case 465:
                                            case 474:
                                            case 509:
                                            case 600:
                                            case 601:
                                            case 602:
                                            case 684:
                                            case 768:
                                            case 775:
                                            case 810:
                                            case 1202:
                                            case 1705:
                                            case 1706:
                                            case 1707:
                                            case 1708:
                                            case 1709:
                                            case 3000:
                                            case 3001:
                                            case 3002:
                                            case 3004:
                                            case 3005:
                                            case 3006:
                                            case 3007:
                                            case 3008:
                                            case 3010:
                                            case 3011:
                                            case 3012:
                                            case 4000:
                                            case 4001:
                                                pageID = 0;
                                                break;
                                            case 418:
                                            case 1200:
                                            case 1702:
                                            case 1750:
                                            case 1751:
                                            case 1752:
                                            case 1753:
                                            case 1754:
                                            case 1755:
                                            case 1756:
                                            case 1757:
                                            case 1758:
                                            case 1759:
                                            case 1760:
                                                pageID = 1;
                                                break;
                                            case 770:
                                            case 771:
                                            case 1201:
                                            case 3016:
                                            case 3017:
                                                pageID = 2;
                                                break;
                                            case 739:
                                            case 740:
                                            case 1701:
                                            case 3013:
                                            case 3014:
                                                pageID = 3;
                                                break;
                                            case 741:
                                                pageID = 4;
                                                break;
                                            case 760:
                                                pageID = 6;
                                                break;
                                            case 800:
                                            case 3015:
                                                pageID = 7;
                                                break;
                                            case 1703:
                                            case 3003:
                                                pageID = 8;
                                                break;
                                            case 1700:
                                            case 1720:
                                            case 1725:
                                            case 1730:
                                            case 3009:
                                                pageID = 9;
                                                break;
                                            case 830:
                                            case 831:
                                            case 832:
                                            case 833:
                                            case 834:
                                                pageID = 10;
                                                break;
                                        }

                                        // Every row is stored with the computed page as its field
                                        // value and with currency 0.
                                        CONFIGValues.put("field", pageID);
                                        CONFIGValues.put("currency", 0);
                                        // An element whose pid text is exactly "509" is never
                                        // inserted, even though the switch above gives it page 0.
                                        // It is still logged.
                                        if (!Attr.getNamedItem("pid").getNodeValue().equals("509")) {
                                            db.insert("CONFIG", null, CONFIGValues);
                                        }

                                        // The log text joins the profile ID and the pid without a
                                        // separator. For example, profile 4 with pid 416 is logged
                                        // as "4416 ...".
                                        Log.v(tag,newProfileID
                                                + map.getAttributes().getNamedItem("pid").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("pname").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("tid").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("cms").getNodeValue()
                                                + " "
                                                + lValue
                                                + " "
                                                + map.getAttributes().getNamedItem("cnl").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("minsum").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("maxsum").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("sorting").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("lf").getNodeValue()
                                                + " "
                                                + map.getAttributes().getNamedItem("lt").getNodeValue()
                                                + " " + pageID
                                        );
                                    }

                                    // Вытаскиваем из XML данные и записваем в соответствующие переменные.
                                    Node map;
                                    // balance and inn are only logged. id_agent, name and
                                    // isShortMessage are kept in fields, and each of these
                                    // elements must exist with a text child or this code throws.
                                    map = root.getElementsByTagName("balance").item(0);
                                    Log.v(tag,"balance "+ map.getFirstChild().getNodeValue());

                                    map = root.getElementsByTagName("id_agent").item(0);
                                    id_agent = map.getFirstChild().getNodeValue();
                                    Log.v(tag,"id_agent "+ map.getFirstChild().getNodeValue());

                                    map = root.getElementsByTagName("name").item(0);
                                    agent_name = map.getFirstChild().getNodeValue();
                                    Log.v(tag,"name "+ map.getFirstChild().getNodeValue());

                                    map = root.getElementsByTagName("inn").item(0);
                                    Log.v(tag,"inn "+ map.getFirstChild().getNodeValue());

                                    map = root.getElementsByTagName("isShortMessage").item(0);
                                    Messages = map.getFirstChild().getNodeValue();
                                    Log.v(tag,"isShortMessage "+ map.getFirstChild().getNodeValue());

                                    // Only a new profile copies the agent data into Profiles. In
                                    // edit mode afterParsing passes id_agent and agent_name
                                    // straight to updateUserConfig instead.
                                    if (!editProfile) {
                                        Profiles.id_agent = id_agent;
                                        Profiles.agent_name = agent_name;
                                    }

                                    // The connection opened for this reply is only closed on this
                                    // success path.
                                    db.close();
                                }
                            }
                        }

                        @Override
                        public void afterParsing() {
                            // Shows the text for the result code on every reply, whether it is
                            // success or an error.
                            Toast.makeText(context, resultCodeGetName(resultCodeCheck(), true), Toast.LENGTH_SHORT).show();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // With no stored value, firstBoot is taken as true. It is set to false
                            // only after a first successful save.
                            boolean firstBoot = prefs.getBoolean("firstBoot", true);

                            if (resultCode.equals("0")) {
                                if (editProfile) {
                                    // The edit path updates the existing profile's record with the
                                    // form values and the agent data. An empty string is passed
                                    // for one of the values.
                                    Profiles.updateUserConfig(
                                            editProfileID,
                                            AccountName.getText().toString(),
                                            TerminalNum.getText().toString(),
                                            Login.getText().toString(),
                                            Password.getText().toString(),
                                            passwordMD5,
                                            id_agent,
                                            agent_name,
                                            "",
                                            context
                                    );
                                } else {
                                    // The new path writes the profile from the static Profiles
                                    // fields set before the request and during parsing. It then
                                    // adds a SETTINGS row with days 4, comission 0 and the
                                    // isShortMessage value.
                                    Profiles.writeUserConfig(LoginScreen.this);

                                    DataBase m = new DataBase(LoginScreen.this);
                                    SQLiteDatabase db1 = m.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("profileID", newProfileID);
                                    values.put("days", 4);
                                    values.put("comission", 0);
                                    values.put("messages", Messages);
                                    db1.insert("SETTINGS", null, values);
                                    db1.close();
                                }

                                // On first boot, the flag is cleared and the new profile is
                                // remembered as lastProfileID before MainMenu is opened. Otherwise
                                // this screen just closes and control returns to the screen that
                                // opened it.
                                if (firstBoot) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("firstBoot", false);
                                    // For a new profile, Profiles.profileID holds newProfileID set
                                    // in the Save listener. The edit path does not set it here.
                                    editor.putInt("lastProfileID", Profiles.profileID);
                                    editor.commit();

                                    Intent MainEarlyActivity = new Intent(LoginScreen.this, MainMenu.class);
                                    startActivity(MainEarlyActivity);
                                    finish();
                                } else {
                                    finish();
                                }


                            } else { // Показываем ошибку
                                // A nonzero code only logs and shows its text. The form stays open
                                // with the entered values so the user can correct them and press
                                // Save again.
                                String loc = resultCodeGetName(resultCode, true);
                                Log.v(tag, loc);
                                Toast.makeText(LoginScreen.this, loc, Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    GenerationResponse.execute();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.ALERT_FieldsAreEmpty, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fills editProfileInfo from the USER row whose profileID matches. If no row matches, the
     * array keeps its null entries. If several rows match, the last row read wins.
     */
    public void getProfileToEdit(int editProfileID) {
        // Загружаем данные профиля для редактирования
        DataBase mDataBase = new DataBase(LoginScreen.this);
        SQLiteDatabase db = mDataBase.getReadableDatabase();
        // The profile ID is inserted directly into the selection string, so it must be an int like
        // the parameter.
        Cursor Names = db.query("USER", null, "profileID=" + editProfileID, null, null, null, null);
        if (Names.moveToFirst()) {
            final int column0 = Names.getColumnIndex("profileName");
            final int column1 = Names.getColumnIndex("terminalNumber");
            final int column2 = Names.getColumnIndex("login");
            do {
                editProfileInfo[0] = Names.getString(column0);
                editProfileInfo[1] = Names.getString(column1);
                editProfileInfo[2] = Names.getString(column2);
            } while (Names.moveToNext());
        }
        // The cursor and the database are both closed before onCreate copies the values into the
        // form.
        Names.close();
        db.close();
    }
}

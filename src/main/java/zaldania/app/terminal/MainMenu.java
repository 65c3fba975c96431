/*
 * Builds and drives the terminal's main screen: a list of eight sections, a sliding express panel
 * of payment shortcuts and an options menu for switching profiles and showing terminal info. On
 * creation it applies the saved language, deletes expired local records, reads message counters
 * from the local SQLite database and starts a five-minute background ping. onResume re-reads
 * profiles and counters and recreates the screen when the language preference has changed. Profile
 * state is shared through preferences ("lastProfileID") and currentProfileID. The profileID and
 * profileNames arrays are refilled by getProfiles and read by the dialogs and the ping callback.
 */
package zaldania.app.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zaldania.app.terminal.Messages.Messages;
import zaldania.app.terminal.Reports.Balance;
import zaldania.app.terminal.Reports.PaymentsList;
import zaldania.app.terminal.Reports.ReportsMenu;
import zaldania.app.terminal.Reports.SearchPayment;
import zaldania.app.terminal.SetPayment.payForm;
import zaldania.app.terminal.SetPayment.selectGroup;
import zaldania.app.terminal.Settings.SettingsMenu;
import zaldania.app.terminal.Utils.Connection.Connection;
import zaldania.app.terminal.Utils.Connection.XMLRequest;
import zaldania.app.terminal.Utils.DataBase;

public class MainMenu extends BaseActivity {

    /**
     * Log tag used for every Log call in this activity, including those made from the timer and
     * the connection callbacks.
     */
    public String tag = "MainMenu";

    /**
     * Default shared preferences, holding "lang" and "lastProfileID". onResume clears all of them
     * when no profile is left.
     */
    SharedPreferences preferences;
    /**
     * Language applied in onCreate. onResume compares it with the stored "lang" to detect a change
     * made on another screen.
     */
    public String currentLang;
    /**
     * Parallel arrays filled by getProfiles: index i holds a profile's id as a string and its
     * display name, in the order the USER query returns them.
     */
    public String[] profileID, profileNames;
    public int profilesCount;
    /**
     * Filled by getMessagesInfo. newMessages comes from the SETTINGS "messages" column, and
     * notReadMessages is the count of MESSAGES rows with status 0 for the current profile.
     */
    public int newMessages, notReadMessages;
    public ArrayAdapter<String> dialogAdapter;
    public mmAdapter adapter;
    /**
     * Info dialog layout, kept so onPrepareDialog can refresh the same views that onCreateDialog
     * inflated.
     */
    public LinearLayout view;

    /**
     * Messages from the latest ping response. It is reset to null after each response so stale
     * text is not shown again.
     */
    ArrayList<String> pingmessage = null;

    /**
     * Backing list of the main list view. Its order must match the positions in the click switch
     * and the index used in onResume.
     */
    private ArrayList<ElementsMask> masOfListElements;
    private SlidingDrawer expressPanelSlider;
    private Timer pingTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, then the locale is set before any string or layout is loaded,
        // so the title and the inflated views use the chosen language.
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        currentLang = preferences.getString("lang", "ru");
        setAppLocale(currentLang);
        setActivityTitle(getString(R.string.MAIN_MENU_TITLE));
        setContentView(R.layout.main_menu);

        // Purging runs before the counters are read, so messages older than a week are already
        // gone when the unread count is taken.
        delOldData();
        getMessagesInfo();

        // Scheduled once per activity instance and cancelled in onDestroy.
        startBackgroundPing();

        expressPanelSlider = (SlidingDrawer) findViewById(R.id.MM_ExpressPanelSlider);
        GridView expressPanel = (GridView) findViewById(R.id.MM_ExpressPanel);
        expressPanel.setAdapter(new ExpressPanelListItem(this));
        // The express panel adapter's item id is passed on as the payment purpose id "pid" to the
        // payment form.
        expressPanel.setOnItemClickListener((adapterView, view, position, id) -> {
            String purposeID = String.valueOf(adapterView.getItemIdAtPosition(position));
            Intent services = new Intent(MainMenu.this, payForm.class);
            services.putExtra("pid", purposeID);
            startActivity(services);
        });

        ListView listView = (ListView) findViewById(R.id.mmList);

        masOfListElements = new ArrayList<ElementsMask>();

        ElementsMask element0 = new ElementsMask();
        element0.setTextName(getString(R.string.MAIN_MENU_LABEL0));
        element0.setImgName(R.drawable.mm_0);
        masOfListElements.add(element0);

        ElementsMask element1 = new ElementsMask();
        element1.setTextName(getString(R.string.MAIN_MENU_LABEL1));
        element1.setImgName(R.drawable.mm_1);
        masOfListElements.add(element1);

        ElementsMask element2 = new ElementsMask();
        element2.setTextName(getString(R.string.MAIN_MENU_LABEL2));
        element2.setImgName(R.drawable.m_payments);
        masOfListElements.add(element2);

        ElementsMask element3 = new ElementsMask();
        element3.setTextName(getString(R.string.MAIN_MENU_LABEL3));
        element3.setImgName(R.drawable.mm_3);
        masOfListElements.add(element3);

        ElementsMask element4 = new ElementsMask();
        element4.setTextName(getString(R.string.MAIN_MENU_LABEL4));
        element4.setImgName(R.drawable.m_balance);
        masOfListElements.add(element4);

        // Label 6 is added before label 5, so the search entry sits at position 5 and the messages
        // entry at position 6.
        ElementsMask element6 = new ElementsMask();
        element6.setTextName(getString(R.string.MAIN_MENU_LABEL6));
        element6.setImgName(R.drawable.m_search);
        masOfListElements.add(element6);

        ElementsMask element5 = new ElementsMask();
        element5.setTextName(getString(R.string.MAIN_MENU_LABEL5));
        element5.setImgName(R.drawable.mm_5);
        // Only the messages row shows the two counter lines below its title.
        element5.setIsSubitem(true);
        element5.setSubItem1(getString(R.string.TF_NewMessages) +" "+newMessages);
        element5.setSubItem2(getString(R.string.TF_NotReadMessages) +" "+notReadMessages);
        masOfListElements.add(element5);

        ElementsMask element7 = new ElementsMask();
        element7.setTextName(getString(R.string.MAIN_MENU_LABEL7));
        element7.setImgName(R.drawable.m_service);
        masOfListElements.add(element7);

        adapter = new mmAdapter(this, masOfListElements);
        listView.setAdapter(adapter);
        // Positions follow the insertion order above. For example, position 5 is the search entry
        // built from label 6, and position 6 is the messages entry built from label 5.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            switch (position){
                case 0:
                    Intent fastPay = new Intent(MainMenu.this, payForm.class);
                    fastPay.putExtra("fastPay", true);
                    startActivity(fastPay);
                    break;
                case 1:
                    Intent services = new Intent(MainMenu.this, selectGroup.class);
                    startActivity(services);
                    break;
                case 2:
                    Intent payments = new Intent(MainMenu.this, PaymentsList.class);
                    startActivity(payments);
                    break;
                case 3:
                    Intent report = new Intent(MainMenu.this, ReportsMenu.class);
                    startActivity(report);
                    break;
                case 4:
                    Intent balance = new Intent(MainMenu.this, Balance.class);
                    startActivity(balance);
                    break;
                case 5:
                    Intent search = new Intent(MainMenu.this, SearchPayment.class);
                    startActivity(search);
                    break;
                case 6:
                    Intent messages = new Intent(MainMenu.this, Messages.class);
                    startActivity(messages);
                    break;
                case 7:
                    Intent settings = new Intent(MainMenu.this, SettingsMenu.class);
                    startActivity(settings);
                    break;
            }

        });

    }

    @Override
    protected void onStart() {
        Log.d(tag, "onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(tag, "onResume: ");

        // Refreshes profile state every time the screen returns to the front, because the user may
        // have added or removed profiles elsewhere.
        setSelectedProfile();
        profilesCount = getProfiles();
        // With no profiles left, all preferences are wiped and the screen is closed.
        if (profilesCount == 0){
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            MainMenu.this.finish();
        }
        getMessagesInfo();
        // Index 6 is the messages row (element5), because of the insertion order in onCreate.
        masOfListElements.get(6).setSubItem1(getString(R.string.TF_NewMessages) +" "+newMessages);
        masOfListElements.get(6).setSubItem2(getString(R.string.TF_NotReadMessages) +" "+notReadMessages);
        adapter.notifyDataSetChanged();
        String lang= preferences.getString("lang", "ru");
        // When the language was changed elsewhere, this instance is finished and a fresh one is
        // started, and its onCreate applies the new locale.
        if (!lang.equals(currentLang)){
            currentLang = preferences.getString("lang", "ru");
            MainMenu.this.finish();
            Intent main = new Intent(MainMenu.this, MainMenu.class);
            startActivity(main);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        pingTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open express panel. Only when the panel is closed does it ask
        // before leaving, and YES calls the default back handling.
        if (expressPanelSlider.isOpened()) {
            expressPanelSlider.animateClose();
        } else {
            new AlertDialog.Builder(MainMenu.this)
                    .setTitle(R.string.ALERT_CloseApp)
                    .setMessage(R.string.ALERT_Exit)
                    .setNegativeButton(R.string.BUTTON_NO, null)
                    .setPositiveButton(R.string.BUTTON_YES, (dialogInterface, i) -> MainMenu.super.onBackPressed()).create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        // The menu resource depends on how many profiles exist. More than one profile selects
        // sub_main_manu2, whose Profile2 item opens the profile chooser.
        if (profilesCount > 1) {
            inflater.inflate(R.menu.sub_main_manu2, menu);
        } else {
            inflater.inflate(R.menu.sub_main_manu1, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing and inflating again on every prepare keeps the menu in step with profilesCount
        // after profiles change.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        if (profilesCount > 1) {
            inflater.inflate(R.menu.sub_main_manu2, menu);
        } else {
            inflater.inflate(R.menu.sub_main_manu1, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dialog id 1 is the profile chooser and id 2 is the info dialog. Both Settings ids and
        // both Info ids map to the same action.
        switch (item.getItemId()) {
            case R.id.SUB_MAIN_MENU_Profile2:
                showDialog(1);
                break;
            case R.id.SUB_MAIN_MENU_Settings:
            case R.id.SUB_MAIN_MENU_Settings2:
                Intent settings = new Intent(this, SettingsMenu.class);
                startActivity(settings);
                break;
            case R.id.SUB_MAIN_MENU_Info2:
            case R.id.SUB_MAIN_MENU_Info:
                showDialog(2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each managed dialog once through this method, and onPrepareDialog
        // refreshes it before each later display.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (id == 1) {
            // Preselects the row whose id equals currentProfileID, and falls back to the first row
            // when there is no match.
            int lastProfile = 0;
            getProfiles();
            for (int i = 0; i < profileNames.length; i++) {
                if (currentProfileID == Integer.parseInt(profileID[i])) {
                    lastProfile = i;
                    break;
                }
            }
            dialogAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, profileNames);
            // A tap changes currentProfileID at once. It is written to preferences only when OK is
            // pressed, and the dialog cannot be cancelled.
            dialog.setSingleChoiceItems(dialogAdapter, lastProfile, (dialog1, item) -> currentProfileID = Integer.parseInt(profileID[item]));

            dialog.setPositiveButton(R.string.BUTTON_OK, (dialog12, which) -> {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("lastProfileID", currentProfileID);
                editor.commit();
                setSelectedProfile();
            });
            dialog.setCancelable(false);
        } else if (id == 2) {
            // The layout is kept in the view field so that later displays can update these same
            // TextViews.
            view = (LinearLayout) getLayoutInflater().inflate(R.layout.info_dialog, null);
            TextView terminalNum = (TextView) view.findViewById(R.id.info_terminalNum);
            TextView agentID = (TextView) view.findViewById(R.id.info_agentID);
            TextView agentName = (TextView) view.findViewById(R.id.info_agent);
            TextView appVersion = (TextView) view.findViewById(R.id.info_version);
            TextView callCenter = (TextView) view.findViewById(R.id.info_callCenter);

            // info holds the terminal number, agent id, agent name, version text and call-center
            // text, in that order.
            String[] info = getInfo();
            terminalNum.setText(info[0]);
            agentID.setText(info[1]);
            agentName.setText(info[2]);
            appVersion.setText(info[3]);
            callCenter.setText(info[4]);

            dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
            dialog.setIcon(R.drawable.info2);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.BUTTON_OK, null);
        }
        return dialog.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Rebuilds the profile list on each display so that profiles added since the dialog was
        // created are shown, and checks the current one.
        if (id == 1) {
            int lastProfile = 0;
            getProfiles();
            for (int i = 0; i < profileNames.length; i++) {
                if (currentProfileID == Integer.parseInt(profileID[i])) {
                    lastProfile = i;
                    break;
                }
            }
            dialogAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, profileNames);
            ListView profilesList = ((AlertDialog) dialog).getListView();
            profilesList.setAdapter(dialogAdapter);
            profilesList.setItemChecked(lastProfile, true);
        } else if (id == 2) {
            // Refills the info fields on each display, because the current profile may have
            // changed since the dialog was first created.
            TextView terminalNum = (TextView) view.findViewById(R.id.info_terminalNum);
            TextView agentID = (TextView) view.findViewById(R.id.info_agentID);
            TextView agentName = (TextView) view.findViewById(R.id.info_agent);
            TextView appVersion = (TextView) view.findViewById(R.id.info_version);
            TextView callCenter = (TextView) view.findViewById(R.id.info_callCenter);

            String[] info = getInfo();
            terminalNum.setText(info[0]);
            agentID.setText(info[1]);
            agentName.setText(info[2]);
            appVersion.setText(info[3]);
            callCenter.setText(info[4]);
        }
    }

    /**
     * Reads the current profile's USER row. If several rows match, the last one wins; if none
     * match, the first three entries stay null. The database is closed before returning.
     */
    public String[] getInfo() {
        String[] info = new String[5];
        DataBase dbhelper = new DataBase(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The filter is built by joining the integer currentProfileID into the selection text.
        Cursor c = db.query("USER", new String[]{"id_agent", "agent_name", "terminalNumber"}, "profileID=" + currentProfileID, null, null, null, null);
        if (c.moveToFirst()) {
            int idAgent = c.getColumnIndex("id_agent");
            int agentName = c.getColumnIndex("agent_name");
            int terminalNum = c.getColumnIndex("terminalNumber");

            do {
                info[0] = c.getString(terminalNum);
                info[1] = c.getString(idAgent);
                info[2] = c.getString(agentName);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        info[3] = getString(R.string.TF_Version)+" "+XMLRequest.getApplicationVersion(this);
        info[4] = "+000 (00) 000-00-00";
        return info;
    }

    /**
     * Returns the number of USER rows and fills profileID and profileNames with arrays sized to
     * that count. When the table is empty it returns 0 and leaves both arrays as they were.
     */
    public int getProfiles() {
        int i = 0;
        DataBase dbhelper = new DataBase(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor c = db.query("USER", new String[]{"profileID", "profileName"}, null, null, null, null, null);
        if (c.moveToFirst()) {
            int idProfile = c.getColumnIndex("profileID");
            int idName = c.getColumnIndex("profileName");
            profileID = new String[c.getCount()];
            profileNames = new String[c.getCount()];
            do {
                profileID[i] = String.valueOf(c.getInt(idProfile));
                profileNames[i] = c.getString(idName);
                ++i;
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return i;
    }

    /**
     * Expects a SETTINGS row for the current profile, since moveToFirst is followed by a read
     * without checking its result.
     */
    public void getMessagesInfo() {
        DataBase helper = new DataBase(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor settingsCur = db.query("SETTINGS", null, "profileID=" + currentProfileID, null, null, null, null);
        settingsCur.moveToFirst();
        newMessages = settingsCur.getInt(settingsCur.getColumnIndex("messages"));
        settingsCur.close();
        Cursor messagesCur = db.query("MESSAGES", null, "profileID=" + currentProfileID + " AND status=" + 0, null, null, null, null);
        notReadMessages = messagesCur.getCount();
        messagesCur.close();
        db.close();
    }

    /**
     * Falls back to profile 1 when no selection has been stored yet.
     */
    public int getLastProfileID() {
        return preferences.getInt("lastProfileID", 1);
    }

    /**
     * For each profile, deletes PAYMENTS older than that profile's "days" setting and MESSAGES
     * older than seven days. PING rows older than twenty minutes are also deleted; that delete is
     * not tied to a profile, so it repeats once per profile.
     */
    public void delOldData() {
        DataBase helper = new DataBase(MainMenu.this);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Calling getProfiles here also fills the profileID array that the loop indexes.
        int profilesCount = getProfiles();
        for (int i = 0; i < profilesCount; i++) {
            Cursor c = db.query("SETTINGS", new String[]{"days"}, "profileID=" + profileID[i], null, null, null, null);
            c.moveToFirst();
            int days = c.getInt(c.getColumnIndex("days"));
            c.close();
            // Computed in long arithmetic because the count overflows int: 30 days gives
            // 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647). A week is 604,800,000 ms,
            // which still fits in an int.
            long daysMilliSecond = days * 24L * 3600 * 1000;
            int weekMilliSecond = 7 * 24 * 3600 * 1000;
            int ping = 20 * 60 * 1000;
            Calendar calendar = Calendar.getInstance();
            // The cutoff is the current time minus the retention period. Rows whose time is below
            // it are deleted.
            Long dateToDel = calendar.getTimeInMillis() - daysMilliSecond;
            db.delete("PAYMENTS", "profileID=" + profileID[i] + " AND time<" + dateToDel, null);
            dateToDel = calendar.getTimeInMillis() - weekMilliSecond;
            db.delete("MESSAGES", "profileID=" + profileID[i] + " AND time<" + dateToDel, null);
            dateToDel = calendar.getTimeInMillis() - ping;
            db.delete("PING", "time<" + dateToDel, null);
        }
        db.close();
    }

    /**
     * The TimerTask runs on the Timer's own thread, so the request is posted to a Handler created
     * here on the main thread. That keeps the connection and any dialogs on the UI thread.
     */
    public void startBackgroundPing() {
        final Handler uiHandler = new Handler();
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(tag, "Timer moving");
                uiHandler.post(() -> {

                    XMLRequest request = new XMLRequest(MainMenu.this);

                    Connection newConn = new Connection(MainMenu.this, true) {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void getResults(Map<String, Object> result) {
                            // A null result means nothing was received, and both the message
                            // display and the config check are skipped.
                            if (result != null) {
                                try {
                                    pingmessage = (ArrayList<String>) result.get("messages");
                                } catch (Exception e) {
                                    Log.e(tag, "Error get messages");
                                }
                                if (pingmessage != null) {
                                    // Each message from the server opens its own alert dialog, so
                                    // several messages produce stacked dialogs.
                                    for(String message : pingmessage){
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainMenu.this);
                                        alertDialog.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
                                        alertDialog.setMessage(message);
                                        alertDialog.setIcon(R.drawable.info2);
                                        alertDialog.setPositiveButton(R.string.BUTTON_OK, null);
                                        alertDialog.show();

                                    }

                                }
                                try {
                                    Log.d(tag, "Updating Config");
                                    String newHash = (String) result.get("newHash");
                                    String oldHash = (String) result.get("oldHash");
                                    // Differing hashes trigger a configuration reload. A missing
                                    // oldHash throws here, and the catch below only logs it.
                                    if (!oldHash.equals(newHash)) {

                                        // The ping can arrive before profiles are loaded, so the
                                        // arrays are filled on demand.
                                        if(profileID == null || profileID.length <= 0){
                                            getProfiles();
                                        }

                                        // A reload request is sent for every known profile, each
                                        // built with that profile's id.
                                        for(String profile : profileID){

                                            XMLRequest request = new XMLRequest(MainMenu.this, profile);

                                            Connection newConn = new Connection(MainMenu.this, true) {
                                                @Override
                                                public void getResults(Map<String, Object> result) { }
                                            };

                                            // reload the profile configuration
                                            newConn.execute(request.getRrquestItemByTypeWithParams(XMLRequest.TPRequestTypeGET_CONFIG_2, null));

                                        }

                                    }
                                } catch (Exception e) {
                                    Log.e(tag, "Error get hash");
                                }
                                pingmessage = null;
                            }
                        }
                    };

                    // background ping
                    newConn.execute(request.getRrquestItemByTypeWithParams(XMLRequest.TPRequestTypePING, null));

                });
            }
        }, 10 * 1000, 5 * 60 * 1000);
    }

    /**
     * Data for one main list row: a drawable resource id, a title and two optional counter lines.
     * The counter lines are empty unless set.
     */
    public class ElementsMask {

        /**
         * Holds a drawable resource id passed to setImageResource, not a name.
         */
        private int imgName;
        private String txtName;
        private String subItem1 = "", subItem2 = "";
        private boolean isSubItems = false;

        public void setImgName(int imgName) {
            this.imgName = imgName;
        }

        public void setTextName(String txtName) {
            this.txtName = txtName;
        }

        public void setSubItem1(String txt) {this.subItem1 = txt;}

        public void setSubItem2(String txt) {this.subItem2 = txt;}

        public void setIsSubitem(boolean isSub){ isSubItems = isSub; }

        public int getImgName() {
            return imgName;
        }

        public String getTxtName() {
            return txtName;
        }

        public String getSubItem1() {return subItem1;}

        public String getSubItem2() {return subItem2;}

        public boolean getIsSubItem() {return isSubItems;}

    }

    /**
     * Adapter for the main list. It reads the live ElementsMask list, so changes made to those
     * objects appear after notifyDataSetChanged.
     */
    public class mmAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<ElementsMask> values;

        public mmAdapter(Context context, ArrayList<ElementsMask> array) {
            this.context = context;
            values = array;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate the view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so a row never
            // keeps state from another position.
            View view = inflater.inflate(R.layout.pic_text_list, parent, false);

            // Instantiate UI components
            ImageView icon = (ImageView) view.findViewById(R.id.PicText_Image);
            TextView name = (TextView) view.findViewById(R.id.PicText_Text);
            TextView subItem1 = (TextView)view.findViewById(R.id.PicText_subItem1);
            TextView subItem2 = (TextView)view.findViewById(R.id.PicText_subItem2);
            // The sub-lines are only ever switched to VISIBLE here. Rows without the flag rely on
            // the layout's default visibility.
            if(values.get(position).getIsSubItem()){
                subItem1.setVisibility(View.VISIBLE);
                subItem2.setVisibility(View.VISIBLE);
            }
            icon.setImageResource(values.get(position).getImgName());
            name.setText(values.get(position).getTxtName());
            subItem1.setText(values.get(position).getSubItem1());
            subItem2.setText(values.get(position).getSubItem2());

            return view;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, and the click handler in onCreate switches on
            // position.
            return position;
        }
    }

    /*
     * Установка языка
     */
    private void setAppLocale(String code){
        // Changes the app's resource configuration so that later getString calls and layout
        // inflation use the given language. The code is lower-cased before the Locale is built.
        Resources res = getResources();
        DisplayMetrics m = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // setLocale exists from API 17. Older versions set the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new Locale(code.toLowerCase()));
        } else {
            conf.locale = new Locale(code.toLowerCase());
        }
        res.updateConfiguration(conf, m);
    }
}

/*
 * Checks MainMenu and what it reaches: the messages screen, the background ping and its parser,
 * the removal of old rows on start, the list rows, the options menu and back handling. Most tests
 * sign in through the Screens helpers against the test gateway, then read the screen and the
 * database. Rows of R.id.mmList are addressed by position; row 6 is the messages row, whose two
 * sub-items hold the new and unread counts.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import zaldania.app.terminal.Messages.Messages;
import zaldania.app.terminal.Parsers.PingParser;
import zaldania.app.terminal.Settings.SettingsMenu;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    static String counters(MainMenu menu) {
        // Reads both sub-item strings of row 6 so that a test compares them as one string, for
        // example "<new label> 2 / <unread label> 0".
        MainMenu.ElementsMask row = (MainMenu.ElementsMask) ((ListView) menu.findViewById(R.id.mmList)).getItemAtPosition(6);
        return row.getSubItem1() + " / " + row.getSubItem2();
    }

    @Test
    public void messagesAreFetchedReadAndDeleted() throws IOException {
        // Signs in as terminal 1002, an account that has two messages waiting.
        MainMenu menu = Screens.signIn("1002", "second", "pass2");
        assertEquals(menu.getString(R.string.TF_NewMessages) + " 2 / " + menu.getString(R.string.TF_NotReadMessages) + " 0", counters(menu));
        Messages messages = Screens.tap(menu, R.id.mmList, 6);
        ListView list = messages.findViewById(R.id.Messages_List);
        // Waits until the list holds both messages and the SETTINGS row's messages value has
        // dropped to 0. Both stored messages start unread, with status 0.
        Screens.waitFor(() -> list.getCount() == 2 && Screens.count("SETTINGS", "messages=0") == 1);
        assertEquals(2, Screens.count("MESSAGES", "status=0"));

        // Tapping the first message shows its text, and confirming the dialog marks message 21 as
        // read (status 1).
        Screens.click(messages, R.id.Messages_List, 0);
        assertEquals("Your kiosk is connected.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Screens.confirm();
        assertEquals(1, Screens.count("MESSAGES", "status=1 AND nid=21"));
        // The second message shows in an AlertDialog titled Reminder.
        Screens.click(messages, R.id.Messages_List, 1);
        assertEquals("Reminder", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // The context menu is built by hand for position 1. Item id 2 removes that message, nid
        // 22, from both the list and the table.
        ContextMenuBuilder context = new ContextMenuBuilder(messages);
        messages.onCreateContextMenu(context, list, new android.widget.AdapterView.AdapterContextMenuInfo(list, 1, 1));
        messages.onContextItemSelected(context.findItem(2));
        assertEquals(1, list.getCount());
        assertEquals(0, Screens.count("MESSAGES", "nid=22"));

        // The delete option asks for confirmation, then empties the list and shows the no-messages
        // view.
        messages.onOptionsItemSelected(new MenuBuilder(messages).add(0, R.id.SUB_MENU_delete, 0, ""));
        Screens.confirm();
        assertEquals(0, list.getCount());
        assertTrue(messages.findViewById(R.id.Messages_NoMessages).isShown());

        Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu back = Robolectric.buildActivity(MainMenu.class).setup().get();
        // After everything is read and deleted, a fresh MainMenu shows 0 new and 0 unread.
        assertEquals(menu.getString(R.string.TF_NewMessages) + " 0 / " + menu.getString(R.string.TF_NotReadMessages) + " 0", counters(back));

        // a refused fetch deletes nothing on the server
        List<String> sent = Screens.whileGatewayAnswers("<response><resultCode>150</resultCode></response>", () -> {
            Screens.tap(back, R.id.mmList, 6);
            Screens.answered();
        });
        // The fetch request was sent, but because the reply carried code 150, no
        // DELETE_ALL_MESSAGE followed.
        assertTrue(sent.stream().anyMatch(r -> r.contains("GET_SHORT_MESSAGE")));
        assertFalse(sent.stream().anyMatch(r -> r.contains("DELETE_ALL_MESSAGE")));
    }

    @Test
    public void closingTheMenuStopsItsPing() {
        Screens.signIn();
        // Threads alive before the menu opens are subtracted from those alive after, and only
        // names starting with Timer- are kept, so exactly one ping thread must remain.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        Set<Thread> ping = new HashSet<>(Thread.getAllStackTraces().keySet());
        ping.removeAll(others);
        ping.removeIf(t -> !t.getName().startsWith("Timer-"));
        assertEquals(1, ping.size());
        // Pausing, stopping and destroying the menu must end that thread. waitFor keeps polling
        // until the thread is no longer alive.
        menu.pause().stop().destroy();
        Screens.waitFor(() -> !ping.iterator().next().isAlive());
    }

    @Test
    public void backgroundPingShowsNoticesAndReloadsTheConfiguration() {
        MainMenu menu = Screens.signIn();
        SQLiteDatabase db = new DataBase(menu).getWritableDatabase();
        // Clearing CONFIG lets the test see the ping reload it. Eight rows for profile 1 is the
        // count a full load gives, the same as in LoginScreenTest.
        db.delete("CONFIG", null, null);
        db.close();
        // the first ping comes ten seconds after the menu opens
        Screens.waitFor(() -> Screens.count("CONFIG", "profileID=1") == 8);
        // The ping's notice is searched for among all shown dialogs: an AlertDialog whose message
        // starts with "7 - ", the id-dash-text form that PingParser produces.
        Dialog notice = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.findViewById(android.R.id.message) != null
                        && ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("7 - "))
                .findFirst().orElseThrow(AssertionError::new);
        assertTrue(notice.isShowing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pingShowsANoticeOnceAndComparesTheHash() {
        // Uses the parser directly. The same instance returns a notice only once and carries the
        // hash over from one call to the next.
        PingParser parser = new PingParser(RuntimeEnvironment.getApplication());
        String reply = "<response><resultCode>0</resultCode><m id='3'>Closed on Monday</m><b>10</b><h>abc</h></response>";
        Map<String, Object> first = parser.parse(reply);
        // An m element becomes "id - text", so id 3 with its text gives "3 - Closed on Monday".
        assertEquals("3 - Closed on Monday", ((List<String>) first.get("messages")).get(0));
        // oldHash is the hash held before this reply, newHash is the h element and balance is the
        // b element.
        assertEquals("12qwe1 abc 10", first.get("oldHash") + " " + first.get("newHash") + " " + first.get("balance"));
        Map<String, Object> second = parser.parse(reply);
        // Parsing the same reply again lists no messages, because notice 3 was already returned,
        // and oldHash is now abc, the previous newHash.
        assertTrue(((ArrayList<String>) second.get("messages")).isEmpty());
        assertEquals("abc", second.get("oldHash"));
        // A reply with result code 150 gives null instead of a map.
        assertEquals(null, parser.parse("<response><resultCode>150</resultCode></response>"));
    }

    @Test
    public void mainMenuRowsOptionsPurgeAndBack() {
        MainMenu first = Screens.signIn();
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
        SQLiteDatabase db = new DataBase(first).getWritableDatabase();
        // Each age inserts one payment aged age, one message aged age plus three days, and one
        // ping aged age/100. For day, that is 1 day, 4 days and 14.4 minutes. For 5*day, it is 5
        // days, 8 days and 72 minutes.
        for (long age : new long[]{day, 5 * day}) {
            ContentValues payment = new ContentValues();
            payment.put("profileID", 1);
            payment.put("trn", "1" + age);
            payment.put("time", now - age);
            db.insert("PAYMENTS", null, payment);
            ContentValues message = new ContentValues();
            message.put("profileID", 1);
            message.put("nid", age);
            message.put("time", now - age - 3 * day);
            db.insert("MESSAGES", null, message);
            ContentValues ping = new ContentValues();
            ping.put("id", age);
            ping.put("time", now - age / 100);
            db.insert("PING", null, ping);
        }
        db.close();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // kept: the payment within 4 days, the message within a week, the ping within 20 minutes
        assertEquals("1 1 1", Screens.count("PAYMENTS", null) + " " + Screens.count("MESSAGES", null) + " " + Screens.count("PING", null));
        // The payment that remains is the one-day-old one, whose trn is "1" followed by the day's
        // length in milliseconds.
        assertEquals(1, Screens.count("PAYMENTS", "trn='1" + day + "'"));

        // Rows 5 and 7 of the main list open SearchPayment and SettingsMenu.
        assertTrue(Screens.tap(menu, R.id.mmList, 5) instanceof zaldania.app.terminal.Reports.SearchPayment);
        assertTrue(Screens.tap(menu, R.id.mmList, 7) instanceof SettingsMenu);

        MenuBuilder options = new MenuBuilder(menu);
        menu.onPrepareOptionsMenu(options);
        // The prepared options menu holds two items. Info opens a dialog with the profile's
        // terminal number, agent id and agent name, plus the version.
        assertEquals(2, options.size());
        menu.onOptionsItemSelected(options.findItem(R.id.SUB_MAIN_MENU_Info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("1001 501 Corner Shop", ((TextView) info.findViewById(R.id.info_terminalNum)).getText() + " "
                + ((TextView) info.findViewById(R.id.info_agentID)).getText() + " " + ((TextView) info.findViewById(R.id.info_agent)).getText());
        assertEquals(menu.getString(R.string.TF_Version) + " 3.5", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
        info.dismiss();

        SlidingDrawer panel = menu.findViewById(R.id.MM_ExpressPanelSlider);
        // The first back press only closes the open express panel. The second one asks to exit,
        // and confirming finishes the menu.
        panel.open();
        menu.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(panel.isOpened());
        menu.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        Screens.confirm();
        assertTrue(menu.isFinishing());
    }
}

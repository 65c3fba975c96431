package zaldania.app.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import zaldania.app.terminal.FirstBoot.LoginScreen;
import zaldania.app.terminal.FirstBoot.firstBoot;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.TerminalConstans;

/** Drives the app's screens as a user does, against the gateway stand-in. */
final class Screens {

    /** Runs the main looper until the condition holds; background requests finish meanwhile. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no progress dialog shows, so each request that showed one is answered. */
    static void answered() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The activity that from starts next, created and resumed. */
    static <T extends Activity> T next(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(intent[0]);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills LoginScreen and saves; returns once the gateway's answer is handled. */
    static void saveProfile(LoginScreen login, String name, String terminal, String user, String password) {
        type(login, R.id.LoginScreen_AccountName, name);
        type(login, R.id.LoginScreen_terminalNum, terminal);
        type(login, R.id.LoginScreen_login, user);
        type(login, R.id.LoginScreen_password, password);
        login.findViewById(R.id.LoginScreen_Save).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /** First start: firstBoot, then LoginScreen with the given terminal; lands on MainMenu. */
    static MainMenu signIn(String terminal, String user, String password) {
        firstBoot boot = Robolectric.buildActivity(firstBoot.class).setup().get();
        boot.findViewById(R.id.button_createAccount).performClick();
        LoginScreen login = next(boot);
        saveProfile(login, "Shop " + terminal, terminal, user, password);
        ShadowToast.reset();
        return next(login);
    }

    static MainMenu signIn() {
        return signIn("1001", "agent", "secret");
    }

    /** Taps a row and returns the screen it opens. */
    static <T extends Activity> T tap(Activity from, int listId, int position) {
        click(from, listId, position);
        return next(from);
    }

    static void click(Activity activity, int listId, int position) {
        AdapterView<?> list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Types one key at a time, as the text watchers of payForm expect. */
    static void keys(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Rows of a table of the app's database. */
    static int count(String table, String where) {
        SQLiteDatabase db = new DataBase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.query(table, null, where, null, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** A payment stored on the terminal, not yet sent (status 0). */
    static void storePayment(String trn, String account, long time) {
        SQLiteDatabase db = new DataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues stored = new ContentValues();
        stored.put("profileID", 1);
        stored.put("status", 0);
        stored.put("resultCode", -90);
        stored.put("trn", trn);
        stored.put("fsum", 20);
        stored.put("tsum", 19.7);
        stored.put("pid", 474);
        stored.put("account", account);
        stored.put("time", time);
        db.insert("PAYMENTS", null, stored);
        db.close();
    }

    /**
     * Runs steps while the gateway answers every request with reply, as a faulty server might;
     * returns the requests it was sent.
     */
    static List<String> whileGatewayAnswers(String reply, Runnable steps) throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String gateway = TerminalConstans.URLS[0];
        TerminalConstans.URLS[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            steps.run();
        } finally {
            TerminalConstans.URLS[0] = gateway;
            server.stop(0);
        }
        return requests;
    }

    /** Waits for the next toast of a background answer and returns its text. */
    static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}

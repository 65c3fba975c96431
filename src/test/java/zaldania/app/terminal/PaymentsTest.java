/*
 * Checks paying and the payment reports: fast pay from the main menu, the pay form's rules and
 * refusals, paying by service group, the payments list with its detail screen, and sending stored
 * payments. The helpers here tap through screens and read PAYMENTS oldest first. Each row is trn,
 * pid, account, fsum, tsum, resultCode and status, so tests compare everything after the TRN as
 * one string. The test gateway answers requests. Screens.whileGatewayAnswers sets a fixed reply,
 * and tests search the list it returns for request contents.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zaldania.app.terminal.Reports.PaymentsList;
import zaldania.app.terminal.Reports.paymentInfo;
import zaldania.app.terminal.SetPayment.payForm;
import zaldania.app.terminal.SetPayment.selectGroup;
import zaldania.app.terminal.SetPayment.selectProviders;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /** PAYMENTS rows as "trn pid account fsum tsum resultCode status", oldest first. */
    static List<String[]> payments(android.content.Context context) {
        // Opens and closes its own database handle on each call. Columns come back as strings in
        // the order of the column array, so row[1] is the pid, row[5] the result code and row[6]
        // the status.
        SQLiteDatabase db = new DataBase(context).getReadableDatabase();
        Cursor c = db.query("PAYMENTS", new String[]{"trn", "pid", "account", "fsum", "tsum", "resultCode", "status"},
                null, null, null, null, "time");
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)});
        }
        c.close();
        db.close();
        return rows;
    }

    static payForm fastPay(MainMenu menu, String number, String sum) {
        // Row 0 of the main list is the fast pay form. The provider is then picked from the typed
        // number.
        payForm pay = Screens.tap(menu, R.id.mmList, 0);
        Screens.keys(pay, R.id.Pay_TelNum, number);
        Screens.keys(pay, R.id.Pay_FromSum, sum);
        return pay;
    }

    static String send(payForm pay) {
        // Pay asks for confirmation. The toast shown after confirming is returned so that callers
        // can match it against the expected message.
        pay.Pay.performClick();
        Screens.confirm();
        return Screens.toast();
    }

    @Test
    public void fastPayRecordsTheAcceptedPayment() {
        MainMenu menu = Screens.signIn();
        payForm pay = fastPay(menu, "901234567", "10");
        assertEquals("Mobile One", pay.providerName.getText().toString());
        // Prefix 90 selects Mobile One. Paying 10 credits 9.8, a 2 % charge: 10 - 0.2 = 9.8.
        assertEquals("9.8", pay.SumTo.getText().toString());
        assertEquals(pay.getString(R.string.Alert_PaymentSend), send(pay));
        assertTrue(pay.isFinishing());
        String[] row = payments(pay).get(0);
        // After the TRN come pid 424, the number, 10 paid, 9.8 credited, result code 90 and status
        // 1. The TRN itself is 15 characters.
        assertEquals("424 901234567 10 9.8 90 1", String.join(" ", row).substring(row[0].length() + 1));
        assertEquals(15, row[0].length());
    }

    @Test
    public void payFormRules() {
        MainMenu menu = Screens.signIn();
        payForm pay = Screens.tap(menu, R.id.mmList, 0);
        // Each prefix maps to a provider, and an unknown one gives "0". Once the number field
        // holds 90, the lookup returns 424 even for the argument 123, so the typed number takes
        // over.
        assertEquals("424", pay.findProviderByPreffix("90"));
        assertEquals("416", pay.findProviderByPreffix("918"));
        assertEquals("474", pay.findProviderByPreffix("505"));
        assertEquals("0", pay.findProviderByPreffix("12"));
        Screens.keys(pay, R.id.Pay_TelNum, "90");
        assertEquals("424", pay.findProviderByPreffix("123"));

        // limit 500 + 2 % = 510: the key that passes it is dropped
        Screens.keys(pay, R.id.Pay_FromSum, "511");
        // Keys 5, 1 and 1: 51 stays under 510, but 511 passes it, so the last key is dropped and
        // SumLimitUP is shown.
        assertEquals("51", pay.SumFrom.getText().toString());
        assertEquals(pay.getString(R.string.Alert_SumLimitUP), Screens.toast());
        pay.SumFrom.setText("100");
        // A new value of 100 gives 100 - 2 % = 98.0.
        assertEquals("98.0", pay.SumTo.getText().toString());

        // 474 and 509 share prefixes; the number picks one when paying
        assertEquals(pay.getString(R.string.Alert_PaymentSend), send(fastPay(menu, "921234567", "20")));
        assertEquals(pay.getString(R.string.Alert_PaymentSend), send(fastPay(menu, "771234567", "20")));
        List<String[]> rows = payments(pay);
        // Oldest first: the number starting 92 went to 509, and the one starting 77 to 474.
        assertEquals("509", rows.get(0)[1]);
        assertEquals("474", rows.get(1)[1]);

        // a two-field provider joins both fields into one account
        Intent fines = new Intent(menu, payForm.class).putExtra("pid", "830");
        payForm twoFields = Screens.open(fines);
        assertTrue(twoFields.TelNumSms.isShown());
        Screens.keys(twoFields, R.id.Pay_TelNum, "AB1234");
        Screens.keys(twoFields, R.id.Pay_TelNumSms, "555123456");
        Screens.keys(twoFields, R.id.Pay_FromSum, "10");
        assertEquals(pay.getString(R.string.Alert_PaymentSend), send(twoFields));
        // The account is the second field, an @, then the first field. This is the third payment
        // recorded in this test.
        assertEquals("555123456@AB1234", payments(pay).get(2)[2]);
    }

    @Test
    public void payFormRefusals() {
        MainMenu menu = Screens.signIn();
        payForm pay = Screens.tap(menu, R.id.mmList, 0);
        // Refusals come in this order: first, no provider for an empty number; then an incorrect
        // number for the five digits 90123; then, once 4567 completes the number, a missing sum.
        pay.Pay.performClick();
        assertEquals(pay.getString(R.string.ALERT_ProviderNotDefined), Screens.toast());
        Screens.keys(pay, R.id.Pay_TelNum, "90123");
        pay.Pay.performClick();
        assertEquals(pay.getString(R.string.TF_TelNum) + " " + pay.getString(R.string.ALERT_Incorrect), Screens.toast());
        Screens.keys(pay, R.id.Pay_TelNum, "4567");
        pay.Pay.performClick();
        assertEquals(pay.getString(R.string.Alert_SetSum), Screens.toast());

        // Provider 416, opened by pid, refuses 4 as below its minimum. None of these refusals
        // leaves a PAYMENTS row.
        payForm minimum = Screens.open(new Intent(menu, payForm.class).putExtra("pid", "416"));
        Screens.keys(minimum, R.id.Pay_TelNum, "981234567");
        Screens.keys(minimum, R.id.Pay_FromSum, "4");
        minimum.Pay.performClick();
        assertEquals(pay.getString(R.string.Alert_SumLimitDOWN), Screens.toast());
        assertTrue(payments(pay).isEmpty());
    }

    @Test
    public void payByService() {
        MainMenu menu = Screens.signIn();
        selectGroup groups = Screens.tap(menu, R.id.mmList, 1);
        selectProviders mobile = Screens.tap(groups, R.id.CategoryList, 0);
        // Group 0 lists four mobile providers. The third, Mobile Three, checks the balance for
        // 981234567, stores 3 in userBalance and shows a dialog.
        assertEquals(4, ((ListView) mobile.findViewById(R.id.CategoryList)).getCount());
        payForm three = Screens.tap(mobile, R.id.CategoryList, 2);
        assertEquals("Mobile Three", three.providerName.getText().toString());
        Screens.keys(three, R.id.Pay_TelNum, "981234567");
        three.CheckBalance.performClick();
        Screens.waitFor(() -> "3".equals(three.userBalance));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a provider with a precheck: Pay waits for ONLINE_CHECK
        payForm internet = Screens.tap(Screens.tap(groups, R.id.CategoryList, 1), R.id.CategoryList, 0);
        // Pay starts disabled and is enabled only after moving focus from the number to the sum
        // runs the check. The check's answer is then shown as precheck info.
        assertFalse(internet.Pay.isEnabled());
        Screens.keys(internet, R.id.Pay_TelNum, "123456");
        internet.SumFrom.requestFocus();
        Screens.waitFor(() -> internet.Pay.isEnabled());
        assertEquals("Subscriber: Home User", internet.PrechekInfo.getText().toString());
        // a failed check after a good one disables Pay again
        Screens.type(internet, R.id.Pay_TelNum, "654321");
        // Focus goes back to the number and then off it again, so the check runs for the new
        // number.
        internet.TelNum.requestFocus();
        internet.SumFrom.requestFocus();
        Screens.waitFor(() -> !internet.Pay.isEnabled());

        // the search lists providers by name
        MenuBuilder options = new MenuBuilder(groups);
        groups.onCreateOptionsMenu(options);
        options.findItem(R.id.action_search).expandActionView();
        ((SearchView) options.findItem(R.id.action_search).getActionView()).setQuery("INTERNET", false);
        // The query INTERNET leaves one provider, and tapping it opens pid 1705.
        assertEquals(1, ((ListView) groups.findViewById(R.id.CategoryList)).getCount());
        assertEquals("1705", Screens.<payForm>tap(groups, R.id.CategoryList, 0).pid);

        // an express panel icon opens its provider
        payForm express = Screens.tap(menu, R.id.MM_ExpressPanel, 2);
        assertEquals("Mobile One", express.providerName.getText().toString());
    }

    /** Long press on a row of the list, then the context menu item. */
    static void contextAction(PaymentsList list, int position, int item) {
        ListView view = list.findViewById(R.id.PaymentsList_List);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The same value serves as both the position and the row id of the menu info.
        list.onCreateContextMenu(menu, view, new AdapterView.AdapterContextMenuInfo(view, position, position));
        list.onContextItemSelected(menu.findItem(item));
    }

    /** An options menu item of paymentInfo, then the agent id. */
    static void withAgentId(paymentInfo info, int item, String agentId) {
        MenuBuilder options = new MenuBuilder(info);
        // After the item's confirmation, the agent id dialog opens; the id is entered and OK
        // checks it.
        info.onCreateOptionsMenu(options);
        info.onOptionsItemSelected(options.findItem(item));
        Screens.confirm();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EnterAgentId_ID)).setText(agentId);
        dialog.findViewById(R.id.EnterAgentId_OK).performClick();
    }

    @Test
    public void paymentsListAndPaymentInfo() {
        MainMenu menu = Screens.signIn();
        assertEquals(menu.getString(R.string.Alert_PaymentSend), send(fastPay(menu, "901111111", "10")));
        assertEquals(menu.getString(R.string.Alert_PaymentSend), send(fastPay(menu, "909999999", "10")));
        PaymentsList list = Screens.tap(menu, R.id.mmList, 2);
        // Two fast payments to different numbers, both of which appear on the list.
        assertEquals(2, ((ListView) list.findViewById(R.id.PaymentsList_List)).getCount());

        // status refresh: the gateway completes both, the closed account with 5
        contextAction(list, 0, 0);
        contextAction(list, 1, 0);
        Screens.answered();
        // Context item 0 refreshes the status. The older payment ends with code 0, the one for
        // 909999999 with 5.
        assertEquals("0 5", payments(list).get(0)[5] + " " + payments(list).get(1)[5]);
        String closed = payments(list).get(1)[0];

        // cancel behind the agent id check; the list shows newest first
        paymentInfo done = Screens.tap(list, R.id.PaymentsList_List, 1);
        // Agent id 999 is refused. After Cancel, 501, the profile's agent id as shown in the Info
        // dialog, cancels the older payment with code 186.
        withAgentId(done, R.id.SubPpaymentInfo_CancelPayment, "999");
        assertEquals(done.getString(R.string.Alert_WrongAgentID), Screens.toast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.EnterAgentId_Cancel).performClick();
        withAgentId(done, R.id.SubPpaymentInfo_CancelPayment, "501");
        assertEquals(done.getString(R.string.sts_186), Screens.toast());
        assertEquals("186", payments(list).get(0)[5]);

        // restart of the failed payment: a new TRN, recorded under it
        paymentInfo failed = Screens.tap(list, R.id.PaymentsList_List, 0);
        // Position 0 is the newest payment, the one closed with 5. Its restart gets a new TRN but
        // keeps the provider, number and sums, and a later refresh brings it to 5 as well.
        withAgentId(failed, R.id.SubPpaymentInfo_RestartPayment, "501");
        assertEquals(done.getString(R.string.Alert_PaymentSend), Screens.toast());
        String[] restarted = payments(list).get(2);
        assertNotEquals(closed, restarted[0]);
        assertEquals("424 909999999 10 9.8 90 1", String.join(" ", restarted).substring(restarted[0].length() + 1));
        PaymentsList again = Screens.tap(menu, R.id.mmList, 2);
        contextAction(again, 0, 0);
        Screens.waitFor(() -> payments(list).get(2)[5].equals("5"));

        // delete one, then all of the tab
        contextAction(again, 0, 2);
        assertEquals(2, payments(list).size());
        again.onOptionsItemSelected(new MenuBuilder(again).add(0, R.id.SUB_MENU_delete, 0, ""));
        Screens.confirm();
        assertTrue(payments(list).isEmpty());
    }

    @Test
    public void storedPaymentsAreSent() throws IOException, ReflectiveOperationException {
        MainMenu menu = Screens.signIn();
        Screens.storePayment("123456789012345", "701234567", System.currentTimeMillis());
        // A payment stored with status 0 shows in the list opened with paymentStatus 0. Send all
        // moves it to status 1 with code 90, and it leaves the list.
        PaymentsList list = Screens.open(new Intent(menu, PaymentsList.class).putExtra("paymentStatus", "0"));
        assertEquals(1, ((ListView) list.findViewById(R.id.PaymentsList_List)).getCount());
        list.onOptionsItemSelected(new MenuBuilder(list).add(0, R.id.SUB_MENU_sendAll, 0, ""));
        Screens.confirm();
        Screens.waitFor(() -> ((ListView) list.findViewById(R.id.PaymentsList_List)).getCount() == 0);
        assertEquals("1 90", payments(list).get(0)[6] + " " + payments(list).get(0)[5]);

        // a pull to refresh on the stored tab keeps showing stored payments
        ListView view = list.findViewById(R.id.PaymentsList_List);
        ListAdapter shown = view.getAdapter();
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field to
        // trigger a pull without a gesture. The new adapter must still show only stored payments,
        // of which there are now none.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swSentPayments))).onRefresh();
        Screens.waitFor(() -> view.getAdapter() != shown);
        assertEquals(0, view.getCount());

        // the total of a batch is the exact sum of its payments
        for (int i = 0; i < 3; i++) Screens.storePayment("12345678901234" + i, "70123456" + i, System.currentTimeMillis());
        SQLiteDatabase db = new DataBase(menu).getWritableDatabase();
        ContentValues tenth = new ContentValues();
        tenth.put("fsum", 0.1);
        db.update("PAYMENTS", tenth, "status=0", null);
        db.close();
        PaymentsList batch = Screens.open(new Intent(menu, PaymentsList.class).putExtra("paymentStatus", "0"));
        // The fixed PAY reply lets the test read the request that was sent instead of depending on
        // a result.
        List<String> sent = Screens.whileGatewayAnswers("<response><requestNum>PAY</requestNum></response>", () -> {
            batch.onOptionsItemSelected(new MenuBuilder(batch).add(0, R.id.SUB_MENU_sendAll, 0, ""));
            Screens.confirm();
            Screens.answered();
        });
        assertTrue(sent.stream().anyMatch(r -> r.contains("<auth count='3' toAmount='0.3'>")));
    }
}

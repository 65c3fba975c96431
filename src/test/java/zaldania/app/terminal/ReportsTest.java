/*
 * Robolectric tests that drive the reports screens from the main menu and the reports menu, then
 * check the texts, list sizes, dialogs and toasts those screens show once the gateway replies.
 * Each test signs in with its own terminal through Screens.signIn and opens screens by tapping
 * list rows by position, so the positions used here must follow the menu order. Because requests
 * finish in the background, checks first poll the main looper through Screens.waitFor until an
 * expected value appears. Screens.whileGatewayAnswers points the first gateway URL at a local
 * server with one fixed reply for the steps inside its lambda, then puts the URL back.
 */
package zaldania.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zaldania.app.terminal.Parsers.DEALER_REWARDS_Parser;
import zaldania.app.terminal.Reports.AccumComission;
import zaldania.app.terminal.Reports.Balance;
import zaldania.app.terminal.Reports.CashHistory;
import zaldania.app.terminal.Reports.DayliReport;
import zaldania.app.terminal.Reports.DealerRewards;
import zaldania.app.terminal.Reports.PaymentsList;
import zaldania.app.terminal.Reports.PeriodReport;
import zaldania.app.terminal.Reports.ReportsMenu;
import zaldania.app.terminal.Reports.SearchPayment;
import zaldania.app.terminal.Reports.paymentInfo;
import zaldania.app.terminal.Utils.DataBase;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Casts the view to TextView, so an id that names another kind of view fails here with a
     * ClassCastException rather than at the assertion.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the rows drawn on screen, so rows scrolled out of view still
     * count.
     */
    static int rows(Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getCount();
    }

    /**
     * Compares exactly, so "500" does not match "500.0"; gives up with "timed out" after
     * Screens.waitFor's 20 seconds.
     */
    static void waitForText(Activity activity, int id, String expected) {
        Screens.waitFor(() -> text(activity, id).equals(expected));
    }

    @Test
    public void balanceShowsTheTemporaryOverdraft() {
        // Row 4 of the main menu opens Balance; waiting on CanSpend is the sign that the balance
        // reply has been handled.
        Balance balance = Screens.tap(Screens.signIn("1002", "second", "pass2"), R.id.mmList, 4);
        waitForText(balance, R.id.Balance_CanSpend, "500.0");
        // The five fields are joined into one string so that a failure shows all of them together;
        // the balance reads 500 while CanSpend reads 500.0, so the two fields are formatted
        // differently.
        assertEquals("500 0 200 200 2026-12-31 18:00:00", text(balance, R.id.Balance_Balance) + " " + text(balance, R.id.Balance_Reserve)
                + " " + text(balance, R.id.OverCurrent) + " " + text(balance, R.id.OverTemp) + " " + text(balance, R.id.OverTempTime));
        assertTrue(balance.findViewById(R.id.OverTemp).isShown());
        assertFalse(balance.findViewById(R.id.Balance_Overdraft).isShown());
    }

    @Test
    public void spendableSumIsBalanceLessOverdraftAndReserve() throws IOException {
        MainMenu menu = Screens.signIn("1004", "small", "pass4");
        assertEquals(menu.getString(R.string.Alert_PaymentSend), PaymentsTest.send(PaymentsTest.fastPay(menu, "901234567", "0.3")));
        Balance balance = Screens.tap(menu, R.id.mmList, 4);
        // The 0.3 payment just sent is still reserved; the wait ends once the reserve field shows
        // it.
        Screens.waitFor(() -> text(balance, R.id.Balance_Reserve).equals("0.3"));
        // The spendable sum 99.6 is taken after the 0.3 reserve is subtracted.
        assertEquals("99.6", text(balance, R.id.Balance_CanSpend));
        assertTrue(balance.findViewById(R.id.Balance_Overdraft).isShown());
        assertFalse(balance.findViewById(R.id.OverTemp).isShown());

        // a reply without reserve and ac_com: nothing reserved, nothing to enrol
        Screens.whileGatewayAnswers("<response><resultCode>0</resultCode><balance>100</balance><overdraft>0</overdraft>"
                + "<isShortMessage>0</isShortMessage></response>", () -> {
            // With balance 100, overdraft 0 and no reserve tag, nothing is subtracted: 100 − 0 − 0
            // gives 100.0.
            waitForText(Screens.tap(menu, R.id.mmList, 4), R.id.Balance_CanSpend, "100.0");
            // Row 3 of the main menu opens ReportsMenu, and row 7 there opens AccumComission.
            AccumComission none = Screens.tap(Screens.tap(menu, R.id.mmList, 3), R.id.list_list, 7);
            // The commission field stays empty, so there is no text to wait on; the test waits for
            // the progress dialog to close instead.
            Screens.answered();
            assertEquals("", text(none, R.id.Balance_AccumCom));
            assertFalse(none.enrolComBtn.isEnabled());
        });
    }

    @Test
    public void commissionEnrolmentCashHistoryAndDealerRewards() throws IOException {
        MainMenu menu = Screens.signIn("1003", "reports", "pass3");
        assertEquals(menu.getString(R.string.Alert_PaymentSend), PaymentsTest.send(PaymentsTest.fastPay(menu, "901234567", "100")));
        PaymentsList list = Screens.tap(menu, R.id.mmList, 2);
        // Runs the first context action on the first payment row, then waits for the stored row it
        // changes before any report is read.
        PaymentsTest.contextAction(list, 0, 0);
        Screens.waitFor(() -> PaymentsTest.payments(menu).get(0)[5].equals("0"));
        ReportsMenu reports = Screens.tap(menu, R.id.mmList, 3);

        AccumComission commission = Screens.tap(reports, R.id.list_list, 7);
        // The 100 payment yields an accumulated commission of 2, which enables enrolment.
        waitForText(commission, R.id.Balance_AccumCom, "2");
        assertTrue(commission.enrolComBtn.isEnabled());
        commission.enrolComBtn.performClick();
        // Presses the positive button of the confirmation dialog; enrolment runs only after that.
        Screens.confirm();
        assertEquals(menu.getString(R.string.ALERT_EnrollComissionSuccess), Screens.toast());
        assertEquals("0", text(commission, R.id.Balance_AccumCom));
        assertFalse(commission.enrolComBtn.isEnabled());

        CashHistory history = Screens.tap(reports, R.id.list_list, 5);
        // CashHistory is row 5 of the reports list; searching up to today finds the single
        // enrolment just made.
        Screens.type(history, R.id.toTheDate, LocalDate.now().toString());
        history.findViewById(R.id.CH_Search).performClick();
        waitForText(history, R.id.CH_TotalEnrolment, "1");
        // The credit total 2.0 is the commission of 2 that was enrolled.
        assertEquals("2.0 0.0", text(history, R.id.CH_TotalCredit) + " " + text(history, R.id.CH_TotalDebit));
        Screens.type(history, R.id.toTheDate, "2026-12-01");
        history.findViewById(R.id.CH_Search).performClick();
        waitForText(history, R.id.CH_TotalEnrolment, "0");
        // An empty result sets the total to 0 and also shows a toast.
        assertEquals(menu.getString(R.string.ALERT_NoEnrolment), Screens.toast());

        DealerRewards rewards = Screens.tap(reports, R.id.list_list, 6);
        // DealerRewards is row 6; the total is the commission plus the reward: 2 + 0.98 = 2.98.
        waitForText(rewards, R.id.DealerRewards_CurMonth_Total, "2.98");
        assertEquals("2 0.98", text(rewards, R.id.DealerRewards_CurMonth_Commission) + " " + text(rewards, R.id.DealerRewards_CurMonth_Reward));
        // The date label starts with the year followed by a space.
        assertTrue(text(rewards, R.id.DealerRewards_CurMonth_Date).startsWith(LocalDate.now().getYear() + " "));
        assertEquals("", text(rewards, R.id.DealerRewards_PreviousMonth_Total));

        // the same month a year earlier is not the previous month
        Screens.whileGatewayAnswers("<response><resultCode>0</resultCode><reward date='"
                + LocalDate.now().minusMonths(13).withDayOfMonth(1) + "' com='9' rew='1'/></response>", () -> {
            DealerRewards old = Screens.tap(reports, R.id.list_list, 6);
            Screens.answered();
            assertEquals("", text(old, R.id.DealerRewards_PreviousMonth_Total));
        });
    }

    /** 31 stored payments, sent in one PAY, then searched and reported. */
    @Test
    public void searchDailyAndPeriodReports() throws IOException {
        MainMenu menu = Screens.signIn("1005", "many", "pass5");
        // Stores 31 unsent payments with accounts 771234510 to 771234540; each time is one
        // millisecond apart, so the rows keep their order. Each payment has fsum 20 and tsum 19.7.
        for (int i = 0; i < 31; i++) {
            Screens.storePayment(String.valueOf(500000000000000L + i), "7712345" + (10 + i), System.currentTimeMillis() + i);
        }
        // Status "0" lists the unsent payments; the sendAll menu item, once confirmed, sends them
        // all, and the list empties when they are accepted.
        PaymentsList list = Screens.open(new Intent(menu, PaymentsList.class).putExtra("paymentStatus", "0"));
        list.onOptionsItemSelected(new MenuBuilder(list).add(0, R.id.SUB_MENU_sendAll, 0, ""));
        Screens.confirm();
        Screens.waitFor(() -> rows(list, R.id.PaymentsList_List) == 0);

        SearchPayment search = Screens.tap(menu, R.id.mmList, 5);
        search.findViewById(R.id.SearchPayment_Search).performClick();
        RecyclerView found = search.findViewById(R.id.recyclerPayment);
        // The first page holds 30 of the 31 payments.
        Screens.waitFor(() -> found.getAdapter().getItemCount() == 30);
        // Scrolling to the last row asks for the next page.
        found.scrollToPosition(29);
        // the loading row stands last until the next page replaces it
        Screens.waitFor(() -> found.getAdapter().getItemCount() == 31
                && found.getAdapter().getItemViewType(30) == found.getAdapter().getItemViewType(0));
        found.scrollToPosition(0);
        Screens.waitFor(() -> found.findViewHolderForAdapterPosition(0) != null);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        paymentInfo info = Screens.next(search);
        // The first row found is the first payment stored (i = 0).
        assertEquals("771234510", text(info, R.id.PaymentInfo_TelNum));
        // a new search drops the rows shown before its reply comes
        search.findViewById(R.id.SearchPayment_Search).performClick();
        // Scrolling while the new search is still pending must not load a second page of the old
        // rows.
        found.scrollBy(0, 1000);
        Screens.waitFor(() -> found.getAdapter().getItemCount() == 30);

        ReportsMenu reports = Screens.tap(menu, R.id.mmList, 3);
        // DayliReport is row 3 of the reports list.
        DayliReport daily = Screens.tap(reports, R.id.list_list, 3);
        Screens.type(daily, R.id.DayliReport_toTheDate, LocalDate.now().toString());
        daily.findViewById(R.id.DayliReport_Search).performClick();
        waitForText(daily, R.id.DayliReport_TotalPayments, "31");
        // 31 payments × 20 = 620.0 from, and 31 × 19.7 = 610.7 to.
        assertEquals("620.0 610.7", text(daily, R.id.DayliReport_TotalSumFrom) + " " + text(daily, R.id.DayliReport_TotalSumTO));
        ((CheckBox) daily.findViewById(R.id.DayliReport_WithBuild)).setChecked(true);
        daily.findViewById(R.id.DayliReport_Search).performClick();
        Screens.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .matches("(?s).*31.*620.*610.7"));
        ShadowDialog.getLatestDialog().dismiss();
        // a refused request shows no totals of the one before
        Screens.whileGatewayAnswers("<response><resultCode>150</resultCode></response>", () -> {
            daily.findViewById(R.id.DayliReport_Search).performClick();
            assertEquals(menu.getString(R.string.Alert_NoPayments), Screens.toast());
        });
        ((Spinner) daily.findViewById(R.id.DayliReport_PayType)).setSelection(1);
        daily.findViewById(R.id.DayliReport_Search).performClick();
        assertEquals(menu.getString(R.string.Alert_NoPayments), Screens.toast());

        PeriodReport period = Screens.tap(reports, R.id.list_list, 4);
        // From yesterday to today covers every payment stored above.
        Screens.type(period, R.id.PeriodRepord_fromDate, LocalDate.now().minusDays(1).toString());
        Screens.type(period, R.id.PeriodRepord_toDate, LocalDate.now().toString());
        period.findViewById(R.id.PeriodRepord_Search).performClick();
        // the grouping chosen while the request runs applies to the next one
        ((Spinner) period.findViewById(R.id.PeriodRepord_PayOpt)).setSelection(1);
        waitForText(period, R.id.PeriodRepord_TotalSumTO, "610.7");
        // 31 payments, 620.0 from and a single list row.
        assertEquals("31 620.0 1", text(period, R.id.PeriodRepord_TotalPayments) + " " + text(period, R.id.PeriodRepord_TotalSumFrom)
                + " " + rows(period, R.id.PeriodRepord_list));
        period.findViewById(R.id.PeriodRepord_Search).performClick();
        waitForText(period, R.id.PeriodRepord_TotalSumTO, "610.7");
        // The grouping changed during the first request still gives one row.
        assertEquals(1, rows(period, R.id.PeriodRepord_list));
    }

    @Test
    public void reportErrorPaths() {
        MainMenu menu = Screens.signIn();
        ReportsMenu reports = Screens.tap(menu, R.id.mmList, 3);
        DayliReport daily = Screens.tap(reports, R.id.list_list, 3);
        Screens.type(daily, R.id.DayliReport_toTheDate, "18.12.2026");
        daily.findViewById(R.id.DayliReport_Search).performClick();
        assertEquals(menu.getString(R.string.ALERT_DateError), Screens.toast());
        Screens.type(daily, R.id.DayliReport_toTheDate, "2001-01-01");
        daily.findViewById(R.id.DayliReport_Search).performClick();
        assertEquals(menu.getString(R.string.Alert_NoPayments), Screens.toast());

        SQLiteDatabase db = new DataBase(menu).getWritableDatabase();
        ContentValues wrong = new ContentValues();
        wrong.put("passwordMD5", "0");
        // A null where clause updates every USER row, so the stored password no longer matches and
        // later requests are refused.
        db.update("USER", wrong, null, null);
        db.close();
        Screens.tap(reports, R.id.list_list, 7);
        // AccumComission reports the refusal with the sts_150 text.
        assertEquals(menu.getString(R.string.sts_150), Screens.toast());
        ((CheckBox) daily.findViewById(R.id.DayliReport_WithBuild)).setChecked(true);
        daily.findViewById(R.id.DayliReport_Search).performClick();
        // A refused daily report that would show a dialog shows the no-payments toast instead.
        assertEquals(menu.getString(R.string.Alert_NoPayments), Screens.toast());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dealerRewardsParser() {
        // Rewards come back in document order as a list of maps, with date, com and rew kept as
        // the attribute strings.
        Map<String, Object> result = new DEALER_REWARDS_Parser(RuntimeEnvironment.getApplication(),
                "<response><resultCode>0</resultCode><reward date='2026-11-01' com='1.5' rew='0.25'/>"
                        + "<reward date='2026-12-01' com='2' rew='0.98'/></response>", "1").getResultParams();
        List<Map<String, Object>> rewards = (ArrayList<Map<String, Object>>) result.get("rewards");
        assertEquals(2, rewards.size());
        assertEquals("2026-11-01 1.5 0.25", rewards.get(0).get("date") + " " + rewards.get(0).get("com") + " " + rewards.get(0).get("rew"));
        // A response without reward elements gives an empty list, even with a null context.
        assertTrue(((List<?>) new DEALER_REWARDS_Parser(null, "<response/>", "1").getResultParams().get("rewards")).isEmpty());
        // Truncated XML makes getResultParams return null.
        assertNull(new DEALER_REWARDS_Parser(null, "<response><reward", "1").getResultParams());
    }
}

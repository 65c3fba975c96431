/*
 * Shows a paged list of payments found by account number and a date range, fetched as XML from the
 * server 30 records at a time. A search from the button or from a swipe-down resets the window to
 * the first page and clears the list. Scrolling to the end through the adapter's load-more hook
 * appends a null loading row and asks for the next window. Each reply is parsed into
 * tmpPaymentItems, then afterParsing drops the loading row, advances or closes the window and
 * merges the rows into paymentItems, which the adapter displays; tapping a row opens paymentInfo
 * with that payment's fields.
 */
package zaldania.app.terminal.Reports;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Reports.SPayment.PaymentAdapter;
import zaldania.app.terminal.Reports.SPayment.PaymentItem;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class SearchPayment extends BaseActivity {

    public  String tag = "Search Payment";
    LinearLayout searchArea;
    EditText fromDate, toDate, accountEditText;
    SwipeRefreshLayout swipeRefreshLayout;

    PaymentAdapter.RecyclerViewClickListener listener;
    /**
     * paymentItems is handed to the adapter and may end with a null loading row while a next page
     * is fetched; tmpPaymentItems holds only the rows parsed from the current reply until
     * afterParsing merges them.
     */
    List<PaymentItem> paymentItems = new ArrayList<>(), tmpPaymentItems = new ArrayList<>();

    PaymentAdapter adapter;

    /**
     * Page size. Each request asks for the window from recordFrom to recordTo, which starts at 0
     * to 30 and moves by 30 after every full page, so the next window is 30 to 60.
     */
    int recordCount = 30;
    int recordFrom = 0;
    int recordTo = recordCount;

    /**
     * Set once a reply brings fewer than recordCount rows, which stops the load-more hook from
     * asking again until searchPayment clears it.
     */
    boolean allPaymentsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.REPORT_MENU_LABEL2));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_payment);

        searchArea = findViewById(R.id.SearchPayment_Searcharea);
        fromDate = findViewById(R.id.SearchPayment_fromDate);
        toDate = findViewById(R.id.SearchPayment_toDate);
        ImageButton shideShow = findViewById(R.id.SearchPayment_hide);
        accountEditText = findViewById(R.id.SearchPayment_Number);
        Button accountSearchButton = findViewById(R.id.SearchPayment_Search);

        swipeRefreshLayout = findViewById(R.id.swSearchPayment);

        RecyclerView paymentView = findViewById(R.id.recyclerPayment);

        paymentView.setLayoutManager(new LinearLayoutManager(this));

        // The listener must exist before the adapter is built, because the adapter receives it in
        // its constructor.
        setOnRecyclerClickListener();
        adapter = new PaymentAdapter(paymentView, this, listener, paymentItems);

        paymentView.setAdapter(adapter);

        // Today's date fills both fields as yyyy-MM-dd. Calendar.MONTH counts from 0, so MONTH 8
        // becomes "09" and MONTH 9 becomes "10", and days below 10 gain a leading zero.
        final Calendar c = Calendar.getInstance();
        int mounth = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        String mon, d;
        if (mounth < 9) { mon = "0"+(mounth+1); } else { mon = String.valueOf(mounth+1); }
        if (day < 10) { d = "0"+day; } else { d = String.valueOf(day); }

        fromDate.setText(c.get(Calendar.YEAR)+"-"+mon+"-"+d);
        // The text is ten characters long, so this puts the cursor after the last digit.
        fromDate.setSelection(10);

        toDate.setText(c.get(Calendar.YEAR)+"-"+mon+"-"+d);
        toDate.setSelection(10);

        accountSearchButton.setOnClickListener((View arg0)->{
            searchPaymentBegin(false);
        });

        // The spinner is switched off after 20 seconds even if no reply has arrived to clear it in
        // afterParsing.
        swipeRefreshLayout.setOnRefreshListener(()->{
            searchPaymentBegin(true);
            new Handler().postDelayed(()->swipeRefreshLayout.setRefreshing(false), 20000);
        });


        shideShow.setOnClickListener((View arg0)-> {
                    if (searchArea.isShown()) {
                        searchArea.setVisibility(View.GONE);
                    } else
                        searchArea.setVisibility(View.VISIBLE);
        });

        // Both pickers open on the date held in c when the screen was created, not on the text in
        // the field, and they format the chosen date the same way as the defaults above.
        fromDate.setOnClickListener((View v)-> new DatePickerDialog(SearchPayment.this, (DatePicker datePicker, int yyyy, int mm, int dd)-> {
            String mon1, d1;
            if (mm < 9) { mon1 = "0"+(mm+1); } else { mon1 = String.valueOf(mm+1); }
            if (dd < 10) { d1 = "0"+(dd); } else { d1 = String.valueOf(dd); }

            fromDate.setText(yyyy+"-"+mon1+"-"+d1);
            fromDate.setSelection(10);
        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE)).show());

        toDate.setOnClickListener((View v)-> new DatePickerDialog(SearchPayment.this, (DatePicker datePicker, int yyyy, int mm, int dd)-> {
            String mon1, d1;
            if (mm < 9) { mon1 = "0"+(mm+1); } else { mon1 = String.valueOf(mm+1); }
            if (dd < 10) { d1 = "0"+(dd); } else { d1 = String.valueOf(dd); }

            toDate.setText(yyyy+"-"+mon1+"-"+d1);
            toDate.setSelection(10);
        },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE)).show());

        adapter.setLoadMore(() -> {
            // A list emptied for a new search waits for that search's reply.
            if (!allPaymentsLoaded && paymentItems.size() > 0) {
                // The null entry is the loading row. afterParsing removes the last item again once
                // the reply comes in.
                paymentItems.add(null);
                adapter.notifyItemInserted(paymentItems.size() - 1);
                searchPayment(true);
            }
        });
    }

    private void setOnRecyclerClickListener() {
        listener = (View view, int position) -> {
            // The fields go to paymentInfo as a 7-slot array in a fixed order: result code, trn,
            // from sum, to sum, prv, account, time.
            PaymentItem item = paymentItems.get(position);
            String[] p = new String[7];

            p[0] = item.getResultCode();
            p[1] = item.getTrn();
            p[2] = item.getFromSum();
            p[3] = item.getToSum();
            p[4] = item.getPrv();
            p[5] = item.getAccount();
            p[6] = item.getTime();

            Intent i = new Intent(this, paymentInfo.class);
            i.putExtra("payment", p);
            i.putExtra("convertTime", false);
            startActivity(i);
        };
    }

    /**
     * Starts a fresh search. The window goes back to the first 30 records and the list is emptied
     * before the request, so the load-more hook stays idle until rows arrive.
     */
    private void searchPaymentBegin(boolean dontHideKeyboard) {
        recordFrom = 0;
        recordTo = recordCount;

        paymentItems.clear();
        adapter.notifyDataSetChanged();

        searchPayment(dontHideKeyboard);
    }

    private void searchPayment(boolean dontHideKeyboard) {
        // Cleared on every request, load-more ones included, so each reply decides again whether
        // more pages exist.
        allPaymentsLoaded = false;
        tmpPaymentItems.clear();

        XMLRequest request = new XMLRequest(this);
        // The request carries the three field texts as they stand and the current window bounds.
        new XMLResponse(request.SEARCH_PAY(accountEditText.getText().toString(), fromDate.getText().toString(), toDate.getText().toString(), recordFrom, recordTo), this, dontHideKeyboard) {
            @Override
            public void parsing(String responce) {
                dom = VeryfyXML(responce);
                if (dom != null) {
                    root = dom.getDocumentElement();
                    String resultCode = resultCodeCheck();
                    // Rows are read only when the reply parses and resultCodeCheck returns an
                    // empty string. Otherwise tmpPaymentItems stays empty and afterParsing treats
                    // the search as finished.
                    if (resultCode.equals("")) {
                        NodeList nodeL = root.getElementsByTagName("payment");
                        Log.v(tag, "resultCode -> " + resultCode);
                        for (int i = 0; i < nodeL.getLength(); i++) {
                            NamedNodeMap nodeMap = nodeL.item(i).getAttributes();

                            // Each payment element needs all these attributes, since getNamedItem
                            // returns null for an absent one. resultCode must also be an integer
                            // string or parseInt throws. cnl is only logged.
                            String prv = nodeMap.getNamedItem("prv").getNodeValue();
                            String acc = nodeMap.getNamedItem("account").getNodeValue();
                            String payfrom = nodeMap.getNamedItem("payfrom").getNodeValue();
                            String payto = nodeMap.getNamedItem("payto").getNodeValue();
                            String trn = nodeMap.getNamedItem("trn").getNodeValue();
                            String res = nodeMap.getNamedItem("resultCode").getNodeValue();
                            String time = nodeMap.getNamedItem("timeget").getNodeValue();
                            String cnl = nodeMap.getNamedItem("cnl").getNodeValue();
                            Log.d(tag, prv + " - " + acc + " - " + payfrom + " - " + payto + " - " + trn + " - " + res + " - " + time + " - " + cnl);

                            // Иконка статуса по коду результата
                            int resInt = Integer.parseInt(res);
                            // Codes 0, 85 and 185 to 188 share the ok icon, and 1, 90 and 215
                            // share the yellow one. Any code not listed, such as 182, falls to the
                            // default and gets the error icon.
                            int ImScr = 0;
                            switch (resInt) {
                                case 0:
                                case 85:
                                    ImScr = R.drawable.result_ok;
                                    break;
                                case 215:
                                case 1:
                                case 90:
                                    ImScr = R.drawable.result_yello;
                                    break;
                                case -90:
                                    ImScr = R.drawable.result_white;
                                    break;
                                case 180:
                                    ImScr = R.drawable.result_arrow;
                                    break;
                                case 181:
                                    ImScr = R.drawable.result_forward;
                                    break;
                                case 183:
                                    ImScr = R.drawable.result_undo;
                                    break;
                                case 184:
                                    ImScr = R.drawable.result_undo2;
                                    break;
                                case 185:
                                case 186:
                                case 187:
                                case 188:
                                    ImScr = R.drawable.result_ok;
                                    break;
                                default:
                                    ImScr = R.drawable.result_error;
                                    break;
                            }

                            // The icon, account, time and both sums go through the constructor.
                            // Result code, trn and prv are set afterwards, and the click listener
                            // reads all of these back.
                            PaymentItem item = new PaymentItem(ImScr, acc, time, payfrom, payto);
                            item.setResultCode(res);
                            item.setTrn(trn);
                            item.setPrv(prv);

                            tmpPaymentItems.add(item);
                        }
                    }
                }
            }

            @Override
            public void afterParsing() {
                // Stops a swipe spinner and hides the keyboard whichever way the search began.
                swipeRefreshLayout.setRefreshing(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(accountEditText.getApplicationWindowToken(), 0);

                // On a load-more reply the last item is the null loading row. After a fresh search
                // the list was emptied first, so nothing is removed.
                if (paymentItems.size() > 0) {
                    paymentItems.remove(paymentItems.size() - 1);
                    adapter.notifyItemRemoved(paymentItems.size());
                }

                // Only a full page moves the window on: 30 rows for 0 to 30 make the next request
                // 30 to 60, while 12 rows, or none from an error reply, mark all payments loaded.
                if (tmpPaymentItems.size() > 0 && tmpPaymentItems.size() >= recordCount) {
                    recordFrom = recordTo;
                    recordTo += recordCount;
                } else {
                    allPaymentsLoaded = true;
                }

                paymentItems.addAll(tmpPaymentItems);
                tmpPaymentItems.clear();
                adapter.notifyDataSetChanged();
                adapter.setLoaded();

                // The toast checks the whole list, so an empty later page does not trigger it once
                // earlier rows are shown. Otherwise the search area is folded away to leave room
                // for the results.
                if (paymentItems.size() <= 0) {
                    Toast.makeText(context, R.string.Alert_NoPayments, Toast.LENGTH_SHORT).show();
                } else {
                    searchArea.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
}

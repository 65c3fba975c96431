/*
 * Lists the current profile's payments from the local PAYMENTS table in two tabs. Each tab's tag,
 * "1" or "0", is also the status value the query filters on. loadPayments reads rows through
 * getPayments, turns each row into a paymentMask with a status icon and gives that list to
 * listAdapter, while the parallel payments list keeps the raw row arrays, so one list position
 * indexes both. refrashPayments and sendPayments send an XML request through XMLResponse, write
 * the per-payment result codes it returns back into the database in parsing, and then reload a tab
 * in afterParsing. Context and options menus, confirmation dialogs and swipe-to-refresh are the
 * user entry points to these calls.
 */
package zaldania.app.terminal.Reports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.TimeConverter;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

/**
 * Activity that keeps the on-screen list, the raw database rows and the selected row in step
 * through the fields below.
 */
public class PaymentsList extends BaseActivity {
    public  TabHost tabHost;
    public  TabHost.TabSpec sent;
    public  TabHost.TabSpec deferred;
    /**
     * Log tag used by the parsing callbacks of both network requests.
     */
    public  String tag= "Payments List";

    private ListView paymentsList;
    public   TextView NoPayments;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * trn of every row from the last getPayments call that found rows, in query order. It is only
     * replaced when the query is non-empty, and swipe-to-refresh resends all of these values.
     */
    private String [] trnList;
    /**
     * Row captured when the context menu opens, read later by onContextItemSelected once the user
     * picks an item.
     */
    private String [] selectedPayment;
    /**
     * Display models for the list. onPrepareOptionsMenu checks their count to decide whether any
     * options are offered.
     */
    private ArrayList<paymentMask> masOfListElements;
    /**
     * Raw rows in the same order as masOfListElements, so a list position picks the matching row
     * for clicks and context actions.
     */
    private ArrayList <String[]> payments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.MAIN_MENU_LABEL2));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments_list);

        // Without the extra the sent tab is opened. The value must be "0" or "1", because it
        // serves both as a tab tag and as the status filter.
        String status= getIntent().getStringExtra("paymentStatus");
        if(status==null){status= "1";}


        paymentsList= (ListView)findViewById(R.id.PaymentsList_List);
        NoPayments= (TextView)findViewById(R.id.PaymentsList_NoPayments);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swSentPayments);

        // The first load needs only the list and NoPayments views found above, so it can run
        // before the tabs exist.
        registerForContextMenu(paymentsList);
        loadPayments(status);

        tabHost=(TabHost)findViewById(R.id.PaymentsList_tabhost);
        tabHost.setup();

        sent = tabHost.newTabSpec("1");
        sent.setIndicator(getString(R.string.PAYMENTSLIST_SENTPAYMENTS), getResources().getDrawable(R.drawable.sent_tab));
        deferred = tabHost.newTabSpec("0");
        deferred.setIndicator(getString(R.string.PAYMENTSLIST_STOREDPAYMENTS), getResources().getDrawable(R.drawable.stored_tab));

        // Both branches point both tabs at the same ListView. Switching tabs reloads that view's
        // data rather than showing a different view.
        if(status.equals("1")){
            deferred.setContent(R.id.PaymentsList_List);
            sent.setContent(R.id.PaymentsList_List);

        }else{
            sent.setContent(R.id.PaymentsList_List);
            deferred.setContent(R.id.PaymentsList_List);
        }

        tabHost.addTab(sent);
        tabHost.addTab(deferred);
        // The change listener is attached only after this selection, so choosing the starting tab
        // does not load the data a second time.
        tabHost.setCurrentTabByTag(status);
        // The tab id is its tag, passed straight through as the status to query.
        tabHost.setOnTabChangedListener((id) -> loadPayments(id));

        paymentsList.setOnItemClickListener((parent, view, position, id) -> {
            // The raw row array for the tapped position is handed to the detail screen together
            // with the convertTime flag.
            Intent paymentInfo = new Intent(PaymentsList.this, zaldania.app.terminal.Reports.paymentInfo.class);
            paymentInfo.putExtra("payment", payments.get(position));
            paymentInfo.putExtra("convertTime", true);
            startActivity(paymentInfo);
        });

        // update sent payments info
        swipeRefreshLayout.setOnRefreshListener(()  -> {
            // trnList stays null until a query has returned at least one row, so in that case the
            // spinner is simply stopped.
            if (trnList != null) {
                refrashPayments(trnList,true);
                // Stops the spinner after 10000 ms at the latest, even if afterParsing has not run
                // by then.
                new Handler().postDelayed(() ->  swipeRefreshLayout.setRefreshing(false), 10000);
            } else
                swipeRefreshLayout.setRefreshing(false);
        });

    }

    @Override
    public  boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // With an empty list the menu stays cleared, so no options are shown.
        if(masOfListElements.size() == 0) return super.onPrepareOptionsMenu(menu);

        MenuInflater menuInflater= getMenuInflater();
        // Tag 0 (stored tab) gets the stored-payments menu, tag 1 (sent tab) gets the
        // sent-payments menu.
        int tag= Integer.parseInt(Objects.requireNonNull(tabHost.getCurrentTabTag()));
        switch (tag){
            case 0:
                menuInflater.inflate(R.menu.payments_manu_stored, menu);
                break;
            case 1:
                menuInflater.inflate(R.menu.payments_manu_sent, menu);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case (R.id.SUB_MENU_delete):
                // Dialog id 0 is delete-all and id 1 is send-all; onCreateDialog builds the dialog
                // for each id.
                showDialog(0);
                break;
            case (R.id.SUB_MENU_sendAll):
                showDialog(1);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo aMenuInfo=(AdapterView.AdapterContextMenuInfo)menuInfo;
        int position= aMenuInfo.position;
        String status= tabHost.getCurrentTabTag();
        // Item id 0 refreshes a sent payment, id 1 sends a stored one, and id 2 deletes. The
        // action matches the current tab.
        if(status.equals("1")) menu.add(0,0,0,R.string.MENU_REFRASH); else menu.add(0,1,0,R.string.MENU_SEND);
        menu.add(0,2,0,R.string.MENU_DELETE);
        selectedPayment= payments.get(position);
        super.onCreateContextMenu(menu,v,menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                // Index 1 of a row array is the trn, so only the selected payment is refreshed.
                String[] trnList={selectedPayment[1]};
                refrashPayments(trnList ,false);
                break;
            case 1:
                ArrayList<String[]> payment= new ArrayList<>();
                payment.add(selectedPayment);
                sendPayments(payment);
                break;
            case 2:
                DataBase dataBase= new DataBase(PaymentsList.this);
                SQLiteDatabase db= dataBase.getWritableDatabase();
                // Rows are matched by trn alone, and the current tab is reloaded afterwards.
                db.delete("PAYMENTS", "trn="+selectedPayment[1], null);
                db.close();
                loadPayments(tabHost.getCurrentTabTag());
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks the server for the current result codes of the given trn values and stores them.
     * withoutProgress is passed on to XMLResponse: swipe refresh passes true and the context menu
     * passes false.
     */
    private void refrashPayments(String [] trnList,boolean withoutProgress) {
        XMLRequest request = new XMLRequest(PaymentsList.this);
        String XML = request.PAY_refrash(trnList,trnList.length);

        XMLResponse response=new XMLResponse(XML, PaymentsList.this,withoutProgress) {
            private String resultCode;
            private String alert;

            @Override
            public void parsing(String responce) {
                dom=VeryfyXML(responce);
                if(dom != null) {
                    root = dom.getDocumentElement();
                    resultCode = resultCodeCheck();
                    // An empty result code is taken as success. Any other code is turned into
                    // alert text for afterParsing.
                    if (resultCode.equals("")) {
                        DataBase dataBase = new DataBase(PaymentsList.this);
                        SQLiteDatabase db = dataBase.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        int count = 0;

                        Log.v(tag, "Create element");
                        Log.v("Parsing", root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue());
                        NodeList paymentElement = root.getElementsByTagName("payment");


                        // Each payment element has trn and resultCode attributes, and the new code
                        // is written to every PAYMENTS row with that trn. cv is reused on each
                        // pass, and its single key is overwritten every time.
                        while (count < paymentElement.getLength()) {
                            NamedNodeMap paymentAttribute = paymentElement.item(count).getAttributes();
                            String resultCode = paymentAttribute.getNamedItem("resultCode").getNodeValue();
                            String trn = paymentAttribute.getNamedItem("trn").getNodeValue();

                            cv.put("resultCode", resultCode);
                            db.update("PAYMENTS", cv, "trn=?", new String[]{trn});
                            count++;
                        }

                        //Parse isShortMessage
                        Node shortMessageElement = root.getElementsByTagName("isShortMessage").item(0);
                        ContentValues cvSettings = new ContentValues();
                        cvSettings.put("messages", shortMessageElement.getFirstChild().getNodeValue());
                        db.update("SETTINGS", cvSettings, "profileID=" + currentProfileID, null);
                        Log.v(tag, "isShortMessage " + shortMessageElement.getFirstChild().getNodeValue());

                        db.close();

                    }else{
                        alert=resultCodeGetName(resultCode, false);
                    }
                }
            }

            @Override
            public void afterParsing() {
            swipeRefreshLayout.setRefreshing(false);
                // On success the current tab's rows are reloaded. On failure the stored alert is
                // shown as a toast.
                if (resultCode.equals("")) {
                    loadPayments(tabHost.getCurrentTabTag());
                } else{
                    Toast.makeText(PaymentsList.this,alert,Toast.LENGTH_LONG).show();
                }
            }
        };
        response.execute();
    }

    /**
     * Sends the given row arrays, in the layout built by getPayments, as one payment request; the
     * other PAY arguments are null.
     */
    private void sendPayments(ArrayList <String[]> payment){
        XMLRequest request = new XMLRequest(PaymentsList.this);
        String XMLstring = request.PAY(payment,null,null,null,null,null,null,null,null,null);

        XMLResponse response=new XMLResponse(XMLstring, PaymentsList.this) {
            private String resultCode;
            private String alert;
            @Override
            public void parsing(String responce) {
                dom=VeryfyXML(responce);
                if(dom != null) {
                    root = dom.getDocumentElement();
                    resultCode=resultCodeCheck();
                    if (resultCode.equals("")) {
                        DataBase dataBase=new DataBase(PaymentsList.this);
                        SQLiteDatabase db = dataBase.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        int count = 0;

                        Log.v(tag, "Create element");
                        Log.v("Parsing", root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue());
                        NodeList paymentElement = root.getElementsByTagName("payment");


                        while (count < paymentElement.getLength()) {
                            NamedNodeMap paymentAttribute= paymentElement.item(count).getAttributes();
                            String  trn = paymentAttribute.getNamedItem("trn").getNodeValue();
                            String  resultCode = paymentAttribute.getNamedItem("resultCode").getNodeValue();
                            // Setting status to 1 moves the row from the stored tab to the sent
                            // tab on the next load. The update is limited to the current profile
                            // and the returned trn.
                            cv.put("status", "1");
                            cv.put("trn", trn);
                            cv.put("resultCode", resultCode);

                            db.update("PAYMENTS",cv,"profileID="+currentProfileID+" AND trn=?",new String[]{trn});
                            count++;
                        }
                        db.close();
                    } else {
                        alert = resultCodeGetName(resultCode, false);

                    }
                }
            }

            @Override
            public void afterParsing() {
                if (resultCode.equals("")) {
                    // Reloads the stored tab, so only rows still marked unsent remain listed.
                    loadPayments("0");
                } else{
                    Toast.makeText(PaymentsList.this,alert,Toast.LENGTH_LONG).show();
                }
            }
        };
        response.execute();
    }

    /**
     * Rebuilds payments and masOfListElements together from the database and installs a new
     * adapter on every call.
     */
    private void loadPayments(String pay_status){
        payments= getPayments(pay_status);

        masOfListElements= new ArrayList<>();
        int status ;
        String account;
        String fromSum;
        String toSum;
        TimeConverter time;
        int b= 0;

        while(b<payments.size()){
            // The status variable is first the numeric result code from index 0 and is then
            // replaced by a drawable id. For example "85" gives result_ok, "-90" gives
            // result_white, and a code not listed, such as "5", gives result_error.
            status = Integer.parseInt(payments.get(b)[0]);
            fromSum = payments.get(b)[2];
            toSum = payments.get(b)[3];
            account= payments.get(b)[5];
            // Index 6 holds the time as a long, which TimeConverter formats for the row through
            // viewForm.
            long Btime = Long.parseLong(payments.get(b)[6]);
            time = new TimeConverter(Btime);
            switch (status){
                case 0:
                    status = R.drawable.result_ok;
                    break;
                case 85:
                    status = R.drawable.result_ok;
                    break;
                case 90:
                    status = R.drawable.result_yello;
                    break;
                case 215:
                    status = R.drawable.result_yello;
                    break;
                case 1:
                    status = R.drawable.result_yello;
                    break;
                case 180:
                    status = R.drawable.result_arrow;
                    break;
                case 181:
                    status = R.drawable.result_forward;
                    break;
                case 183:
                    status = R.drawable.result_undo;
                    break;
                case -90:
                    status= R.drawable.result_white;
                    break;
                case 184:
                    status = R.drawable.result_undo2;
                    break;
                case 185:
                    status = R.drawable.result_ok;
                    break;
                case 186:
                    status = R.drawable.result_ok;
                    break;
                case 187:
                    status = R.drawable.result_ok;
                    break;
                case 188:
                    status = R.drawable.result_ok;
                    break;
                default:
                    status= R.drawable.result_error;
                    break;
            }

            paymentMask mask=new paymentMask();
            mask.setStatus(status);
            mask.setAccount(account);
            mask.setTime(time.viewForm());
            mask.setFromSum(fromSum);
            mask.setToSum(toSum);

            masOfListElements.add(mask);
            b++;
        }

        listAdapter adapter= new listAdapter(PaymentsList.this,masOfListElements);
        paymentsList.setAdapter(adapter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder= new AlertDialog.Builder(PaymentsList.this);
        builder.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
        builder.setIcon(R.drawable.info2);

        switch (id){
            case 0:
                builder.setMessage(R.string.Alert_DeleteAllPayments);
                builder.setNegativeButton(R.string.BUTTON_NO,null);
                builder.setPositiveButton(R.string.BUTTON_YES, (paramAnonymousDialogInterface, paramAnonymousInt) -> {
                    DataBase dataBase= new DataBase(PaymentsList.this);
                    SQLiteDatabase db= dataBase.getWritableDatabase();
                    // Deletes the current profile's rows whose status equals the current tab tag,
                    // so only the visible tab is emptied.
                    db.delete("PAYMENTS","profileID="+currentProfileID+" AND status="+tabHost.getCurrentTabTag(),null);
                    db.close();
                    loadPayments(tabHost.getCurrentTabTag());
                });
                break;
            case 1:
                builder.setMessage(R.string.Alert_SendAllPayments);
                builder.setNegativeButton(R.string.BUTTON_NO, null);
                // Sends the payments field as it is at the moment of the click, which is the tab
                // currently loaded.
                builder.setPositiveButton(R.string.BUTTON_YES, (paramAnonymousDialogInterface, paramAnonymousInt) -> sendPayments(payments));
                break;
        }
        return builder.create();
    }

    /**
     * Queries the current profile's rows with the given status, newest first by time. As side
     * effects it replaces trnList when rows exist and shows NoPayments only when there are none.
     * It always returns a list, which is empty when nothing matches.
     */
    private  ArrayList <String []> getPayments(String status){
        ArrayList <String []> payments = null;
        DataBase dataBase=new DataBase(PaymentsList.this);
        SQLiteDatabase db=dataBase.getReadableDatabase();
        Cursor cursor=db.query("PAYMENTS",null,"profileID="+currentProfileID+" AND status=?",new String[]{status},null,null,"time DESC");
        payments= new ArrayList<>();

        if(cursor.moveToFirst()){
            int b= 0;

            int resultCode = cursor.getColumnIndex("resultCode");
            int trn = cursor.getColumnIndex("trn");
            int fsum = cursor.getColumnIndex("fsum");
            int tsum = cursor.getColumnIndex("tsum");
            int pid = cursor.getColumnIndex("pid");
            int account = cursor.getColumnIndex("account");
            int time = cursor.getColumnIndex("time");
            int count= cursor.getCount();
            trnList= new String[count];

            do {
                // Row layout: [0] resultCode, [1] trn, [2] fsum, [3] tsum, [4] pid, [5] account,
                // [6] time.
                String [] payment={String.valueOf(cursor.getInt(resultCode)),String.valueOf(cursor.getLong(trn)),
                        String.valueOf(cursor.getDouble(fsum)),String.valueOf(cursor.getDouble(tsum)),
                        String.valueOf(cursor.getInt(pid)),String.valueOf(cursor.getString(account)),String.valueOf(cursor.getLong(time))};

                // trnList is sized from getCount, so b ends at exactly count after the loop.
                trnList[b]=String.valueOf(cursor.getLong(trn));
                b++;
                payments.add(payment); } while (cursor.moveToNext());

            NoPayments.setVisibility(View.GONE);
        }else{
            NoPayments.setVisibility(View.VISIBLE);
        }

        cursor.close();
        db.close();

        return payments;
    }


    /**
     * Holds the display values for one list row. Status is a drawable resource id, not a result
     * code, and the adapter reads the fields directly.
     */
    public class paymentMask{
        private String account;
        private String fromSum;
        private String toSum;
        private String time;
        private int status;

        public void setStatus(int txt){
            this.status=txt;
        }

        public void setAccount(String txt){
            this.account=txt;
        }

        public void setTime( String txt){
            this.time=txt;
        }

        public void setFromSum (String txt){
            this.fromSum=txt;
        }

        public void setToSum (String txt){
            this.toSum=txt;
        }

        public int getStatus(){
            return this.status;
        }

        public String getAccount(){
            return this.account;
        }

        public String getTime(){
            return this.time;
        }

    }


    /**
     * Creates a new row view on every getView call without reusing convertView, filling it from
     * the paymentMask at the same position.
     */
    public class listAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<paymentMask> paymentValues;


        public listAdapter(Context context,ArrayList<paymentMask> paymentValues) {
            this.context=context;
            this.paymentValues=paymentValues;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            rowView= inflater.inflate(R.layout.sent_payments,parent,false);

            ImageView status=(ImageView)rowView.findViewById(R.id.SentPayments_Statusimage);
            TextView account=(TextView)rowView.findViewById(R.id.SentPayments_Account);
            TextView time=(TextView)rowView.findViewById(R.id.SentPayments_TIme);
            TextView fromSum=(TextView)rowView.findViewById(R.id.SentPayments_SumFrom);
            TextView toSum=(TextView)rowView.findViewById(R.id.SentPayments_SumTo);

            // setImageResource receives the drawable id chosen in loadPayments.
            status.setImageResource(paymentValues.get(position).status);
            account.setText(paymentValues.get(position).account);
            time.setText(paymentValues.get(position).time);
            fromSum.setText(paymentValues.get(position).fromSum);
            toSum.setText(paymentValues.get(position).toSum);

            return rowView;
        }

        @Override
        public int getCount() {
            return paymentValues.size();
        }

        @Override
        public Object getItem(int position) {
            return paymentValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list position is used as the item id.
            return position;
        }

    }

}

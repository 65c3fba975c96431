/*
 * Android screen that asks for a date, fetches the cash history for that date and lists each
 * transaction with a row count and income and expense totals. onCreate puts today's date in the
 * field and wires the date picker, the search button, two collapse toggles and pull-to-refresh;
 * both search and refresh go through loadData. loadData checks the date text, clears the list,
 * adapter and totals, then runs an XMLResponse. Its parsing step fills onDateValues and adds up
 * prihod and rashod, and its afterParsing step writes the totals and shows or hides the areas.
 * listAdapter draws rows from the same list that parsing fills.
 */
package zaldania.app.terminal.Reports;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class CashHistory extends BaseActivity {

public String[] agentId = null;
    public ArrayList<onDateMask> onDateValues;
    public listAdapter adapter;
    ListView listView;
    TextView TotalEnrolment, TotalPihod, TotalRashod;
    /**
     * Running sums over the parsed rows, reset to 0 by loadData before each request so one load
     * never adds to the last one.
     */
    public double totalPrihod, totalRashod;
    EditText toTheDate;
    LinearLayout resultArea,dateArea;
    SwipeRefreshLayout swipeRefreshLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
         setActivityTitle(getString(R.string.REPORT_MENU_LABEL5));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_history);

        dateArea=findViewById(R.id.dateArea);
toTheDate=findViewById(R.id.toTheDate);
        Button CH_Search=findViewById(R.id.CH_Search);
        ImageButton hideDateArea=findViewById(R.id.hideDateArea);
        listView=findViewById(R.id.CH_list);
        ImageButton hideResult=findViewById(R.id.hideResult);
        resultArea=findViewById(R.id.resultArea);
        resultArea.setVisibility(View.GONE);
        TotalEnrolment=findViewById(R.id.CH_TotalEnrolment);
        TotalPihod=findViewById(R.id.CH_TotalCredit);
        TotalRashod=findViewById(R.id.CH_TotalDebit);
        swipeRefreshLayout=findViewById(R.id.swCashHistory);


        Calendar mcurrentDate=Calendar.getInstance();
        int year = mcurrentDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the padding check on the next lines tests monthOfYear<9
        // and adds 1: March gives 2, shown as "03", and November gives 10, shown as "11".
        int monthOfYear = mcurrentDate.get(Calendar.MONTH);
        int dayOfMonth = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        // Date is shown as yyyy-MM-dd
        String month=monthOfYear<9?"0"+(monthOfYear+1):String.valueOf((monthOfYear+1));
        String day=dayOfMonth<10?"0"+dayOfMonth:String.valueOf(dayOfMonth);
       toTheDate.setText(year+"-"+month+"-" + day);
        // Index 10 is the length of a yyyy-MM-dd string, so the cursor lands after the last digit.
        toTheDate.setSelection(10);
       toTheDate.setOnClickListener(v -> {
           // The picker always opens on the year, month and day captured once in onCreate, not on
           // the date last chosen.
           DatePickerDialog mDatePicker = new DatePickerDialog(CashHistory.this, (datepicker, selectedyear, selectedmonth, selectedday) -> {

               // Same zero-based month padding as in onCreate, so a picked date keeps the
               // yyyy-MM-dd shape that loadData's pattern expects.
               String month1=selectedmonth<9?"0"+(selectedmonth+1):String.valueOf((selectedmonth+1));
               String day1=selectedday<10?"0"+selectedday:String.valueOf(selectedday);
toTheDate.setText(selectedyear + "-" + month1 + "-" + day1);
toTheDate.setSelection(10);
           }, year, monthOfYear, dayOfMonth);

           mDatePicker.show();
       });

        CH_Search.setOnClickListener(v -> {
         // Search passes false and pull-to-refresh passes true as the notshow flag of XMLResponse.
         loadData(false);

        });
        hideDateArea.setOnClickListener(v -> {
           // isShown is also false when a parent view is hidden, so the toggle then sets the area
           // to VISIBLE.
           if(dateArea.isShown()){
               dateArea.setVisibility(View.GONE);
           }else{
               dateArea.setVisibility(View.VISIBLE);
           }
        });
        hideResult.setOnClickListener(v -> {
            if(resultArea.isShown()){
                resultArea.setVisibility(View.GONE);
            }else{
                resultArea.setVisibility(View.VISIBLE);
            }
        });


        swipeRefreshLayout.setOnRefreshListener(
            () -> {
                loadData(true);
                // The refresh indicator is turned off 15000 ms later even if afterParsing has not
                // run; afterParsing turns it off sooner when the response is handled.
                new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 15000);
            }
        );

    }

    private void loadData(boolean notshow){



            // find() only needs four, two and two digits joined by dashes somewhere in the text,
            // so digits outside real month or day ranges still pass, and the whole field text, not
            // only the match, is sent.
            Pattern patternD = Pattern.compile("(\\d{4}\\-\\d{2}\\-\\d{2})", Pattern.CASE_INSENSITIVE);
            Matcher patternM = patternD.matcher(toTheDate.getText().toString());
            if(patternM.find()){


                final XMLRequest request = new XMLRequest(CashHistory.this);

                // A fresh list and adapter are made before each request, so old rows vanish at
                // once and parsing appends only to this new list.
                onDateValues = new ArrayList<>();
                adapter = new listAdapter(CashHistory.this, onDateValues);
                listView.setAdapter(adapter);
                TotalEnrolment.setText("- - -");
                TotalPihod.setText("- - -");
                TotalRashod.setText("- - -");
                totalPrihod=0;
                totalRashod=0;
                resultArea.setVisibility(View.GONE);

                // The request is built from the raw field text by HISTORY_CASH; the anonymous
                // subclass keeps resultCode between its two callbacks.
                new XMLResponse(request.HISTORY_CASH(toTheDate.getText().toString()),CashHistory.this,notshow) {
                    String resultCode;
                    @Override
                    public void parsing(String responce) {
                        // When VeryfyXML returns null, nothing is parsed, the list stays empty and
                        // afterParsing shows the no-data toast.
                        dom = VeryfyXML(responce);
                        if (dom != null) {
                            root = dom.getDocumentElement();
                            resultCode = resultCodeCheck();
                            // Rows are read only when the result code is "0". On any other code
                            // the list stays empty and afterParsing shows the no-data toast.
                            if (resultCode.equals("0")){
                                // Each cash element becomes one row. It must carry all five
                                // attributes, because getNamedItem returns null for a missing one
                                // and getNodeValue is then called on it.
                                NodeList Transactions = root.getElementsByTagName("cash");
                                Log.v(tag,"resultCode -> "+resultCode);

                                for (int ii = 0; ii < Transactions.getLength(); ii++) {
                                    NamedNodeMap attrs = Transactions.item(ii).getAttributes();
                                    String sender = attrs.getNamedItem("sender").getNodeValue();
                                    String reciever = attrs.getNamedItem("reciever").getNodeValue();
                                    String rashod = attrs.getNamedItem("rashod").getNodeValue();
                                    String prihod = attrs.getNamedItem("prihod").getNodeValue();
                                    String time = attrs.getNamedItem("time").getNodeValue();

                                    onDateMask ob = new onDateMask();
                                    ob.setSender(sender);
                                    ob.setReciever(reciever);
                                    ob.setRashod(rashod);
                                    ob.setPrihod(prihod);
                                    ob.setTime(time);

                                    onDateValues.add(ob);

                                    // Amounts are summed as doubles. For example, rows with prihod
                                    // "150" and "0" and rashod "0" and "40" give totalPrihod 150.0
                                    // and totalRashod 40.0. Text that isn't a number makes
                                    // parseDouble throw.
                                    totalPrihod =totalPrihod+ Double.parseDouble(prihod);
                                    totalRashod =totalRashod+ Double.parseDouble(rashod);
                                }
                            }

                        }
                    }


                    @Override
                    public void afterParsing() {
                        swipeRefreshLayout.setRefreshing(false);

                        // The totals are shown by string concatenation of a double, so a sum of
                        // 150 appears as "150.0".
                        TotalEnrolment.setText(onDateValues.size()+"");
                        TotalPihod.setText(totalPrihod+"");
                        TotalRashod.setText(totalRashod+"");

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard that editing the date field may have opened.
                        imm.hideSoftInputFromWindow(toTheDate.getApplicationWindowToken(), 0);

                        // Setting the adapter again makes the ListView re-read the list that
                        // parsing filled after the first setAdapter in loadData.
                        listView.setAdapter(adapter);
                        // With rows, the date area is collapsed so the results take its space;
                        // with none, resultArea stays hidden, as loadData left it.
                        if(onDateValues.size()>0){
                            dateArea.setVisibility(View.GONE);
                            resultArea.setVisibility(View.VISIBLE);
                        }else{
                            Toast.makeText(context, R.string.ALERT_NoEnrolment, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();

            }else{
                Toast.makeText(getBaseContext(),R.string.ALERT_DateError, Toast.LENGTH_LONG).show();
            }

    }


    /**
     * Holds the same list object that loadData creates and parsing fills, so rows added during
     * parsing appear once the adapter is set again.
     */
    public class listAdapter extends BaseAdapter {
        private final Context context;
        private final ArrayList<onDateMask> onDateValues;
        public listAdapter(Context context, ArrayList<onDateMask> onDateArrayList) {
            this.context = context;
            this.onDateValues = onDateArrayList;
        }
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the recycled rowView passed in is not
            // reused.
            rowView = inflater.inflate(R.layout.cash_history_list, parent, false);

            TextView FromAgentView = rowView.findViewById(R.id.CH_FromAgent);
            TextView ToAgentView = rowView.findViewById(R.id.CH_ToAgent);
            TextView RashodPrihodView = rowView.findViewById(R.id.CH_RashodPrihod);
            TextView TimeView = rowView.findViewById(R.id.CH_Time);

            String from = onDateValues.get(position).sender;
            String to = onDateValues.get(position).reciever;
            FromAgentView.setText(from);
            ToAgentView.setText(to);

            // A zero income means the row is an expense
            String prihod = onDateValues.get(position).prihod;
            String rashod = onDateValues.get(position).rashod;
            if(prihod.equals("0")) {
                RashodPrihodView.setText(rashod);
                RashodPrihodView.setTextColor(getResources().getColor(R.color.red));
            } else {
                // The zero test compares strings, so only the exact text "0" counts as no income;
                // "0.0" would be shown in green as income.
                RashodPrihodView.setText( prihod);
                RashodPrihodView.setTextColor(getResources().getColor(R.color.green));
            }

            String time = onDateValues.get(position).time;
            TimeView.setText(time);

            return rowView;
        }
        @Override
        public int getCount() {
            return onDateValues.size();
        }
        @Override
        public Object getItem(int position) {
            return onDateValues.get(position);
        }
        @Override
        public long getItemId(int position) {
            // A row's id is its position in the list.
            return position;
        }
    }

    /**
     * Holds one cash element's attribute values as the raw strings from the response. The adapter
     * reads the fields directly and the totals are parsed from them in loadData.
     */
    public class onDateMask{

        private String sender, reciever, rashod, prihod, time;

        public void setSender(String txt){
            this.sender = txt;
        }
        public void setReciever(String txt){
            this.reciever = txt;
        }
        public void setRashod(String txt){
            this.rashod = txt;
        }
        public void setPrihod(String txt){
            this.prihod = txt;
        }
        public void setTime(String txt){
            this.time = txt;
        }

        public String getRashod(){return rashod;}
        public String getPrihod(){return prihod;}
        public String getTime(){return time;}

    }
}

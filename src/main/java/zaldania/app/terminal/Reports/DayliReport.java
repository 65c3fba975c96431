/*
 * Shows a payment report for one chosen day. The user picks a date, a payment-type filter and
 * whether to get totals only, and a search or a swipe-to-refresh sends an XML request built from
 * those three values. An anonymous XMLResponse parses the reply into one of two results: the
 * three-value totalReport, shown in a managed dialog, or a list of paymentMask rows. Each row gets
 * a status icon chosen from the server result code, and the two amounts are summed as rows are
 * added. afterParsing then shows the dialog, the list with its totals, or a toast when nothing
 * came back. The list, the sums and totalReport are activity fields shared by these steps and
 * reset before each request.
 */
package zaldania.app.terminal.Reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

public class DayliReport extends BaseActivity {

	/**
	 * Used as the log tag for the parsing output.
	 */
	public String tag = "Dayli Report";
	/**
	 * Spinner labels. The selected index, not the label text, goes into the request, so reordering
	 * this array changes the value sent.
	 */
	public String[] payType;
	EditText Date;
	TextView TotalPayment, TotalSumFrom, TotalSumTO;
	/**
	 * When checked, the request asks for totals only. The same checkbox is read again in both
	 * callbacks to pick the branch that parses and shows the reply.
	 */
	public CheckBox Total; 
	/**
	 * Toggled by the two hide buttons. A list load that returns rows hides the date area and shows
	 * the result area.
	 */
	public LinearLayout dateArea, resultArea;
    SwipeRefreshLayout swipeRefreshLayout;
	Spinner PayType;
	/**
	 * Replaced by a new listAdapter at the start of each load and again after parsing.
	 */
	public ListAdapter adapter;
	public ListView paymentsList;
	/**
	 * Holds count, sum and payfrom from the rep element, in that order. It is null until a totals
	 * reply parses, and the dialog callbacks read it by index 0 to 2.
	 */
	public String[] totalReport;
	/**
	 * Running sums of payfrom and payto over the parsed rows, reset to 0 before each request.
	 */
	public double totalSumFrom, totalSumTo;
	/**
	 * A new list is made for each load. Parsing fills it and the adapter displays it.
	 */
	private ArrayList<paymentMask> masOfListElements;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

	    setActivityTitle(getString(R.string.REPORT_MENU_LABEL3));
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dayli_report);
		
        // Array order gives the spinner positions 0 to 3 that are sent as the payment type.
        payType = new String[]{
                getString(R.string.REPORT_ALLPAYMENTS)
                , getString(R.string.REPORT_SUCCEEDPAYMENTS)
                , getString(R.string.REPORT_CANCELEDPAYMENTS)
                , getString(R.string.REPORT_NOTSUCCEEDPAYMENTS)
        };
        dateArea = (LinearLayout)findViewById(R.id.DayliReport_dateArea);
        Total = (CheckBox) findViewById(R.id.DayliReport_WithBuild);
        Date = (EditText) findViewById(R.id.DayliReport_toTheDate);
        PayType = (Spinner)findViewById(R.id.DayliReport_PayType);
        Button SearchButton = (Button)findViewById(R.id.DayliReport_Search);
        ImageButton HideDateArea = (ImageButton)findViewById(R.id.DayliReport_hideDateArea);
        paymentsList =(ListView)findViewById(R.id.DayliReport_list);
        ImageButton HideResult = (ImageButton)findViewById(R.id.DayliReport_hideResult);
        resultArea = (LinearLayout)findViewById(R.id.DayliReport_resultArea);
        // Hidden until a list load returns at least one row.
        resultArea.setVisibility(View.GONE);
        TotalPayment = (TextView) findViewById(R.id.DayliReport_TotalPayments);
        TotalSumFrom = (TextView) findViewById(R.id.DayliReport_TotalSumFrom);
        TotalSumTO = (TextView) findViewById(R.id.DayliReport_TotalSumTO);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swDailyReport);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, payType);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        PayType.setAdapter(adapterSpinner);

        // Captured once, both for today's default text and as the date the picker opens on.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based, so month+1 is the calendar month and month>=9 means it
        // already has two digits. For example, month 8 gives "09" and month 11 gives "12". The day
        // is padded the same way, which yields yyyy-MM-dd.
        String dateM = (month>=9)? ((month+1)+"") : ("0"+(month+1));
		String dateD = (day>=10)? (day+"") : ("0"+day);
		Date.setText(calendar.get(Calendar.YEAR)+"-"+dateM+"-"+dateD);
		// Puts the cursor after the 10 characters of yyyy-MM-dd.
		Date.setSelection(10);

        Date.setOnClickListener(view -> {
            // The picker always opens on the date captured in calendar at creation, not on the
            // text currently in the field.
            DatePickerDialog dialog = new DatePickerDialog(this,
                    (datePicker, y, m, d) -> {
                        // The picker's month is also 0-based and gets the same padding as the
                        // default text.
                        String Month = (m>=9)? ((m+1)+"") : ("0"+(m+1));
                        String dayOfMonth = (d>=10)? (d+"") : ("0"+d);
                        Date.setText(y+"-"+Month+"-"+dayOfMonth);
                        Date.setSelection(10);
                    },
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        });
        
		// A button search passes false for silent, while a swipe refresh passes true.
		SearchButton.setOnClickListener(view -> loadData(false));
		
        HideDateArea.setOnClickListener(view -> {
			// isShown is true only when the view and all its ancestors are visible, so each press
			// flips the area between shown and gone.
			if (dateArea.isShown()) {
				dateArea.setVisibility(View.GONE);
			}
			else { 
				dateArea.setVisibility(View.VISIBLE);
			}
        });
		
        HideResult.setOnClickListener(view -> {
			if (resultArea.isShown()) {
				resultArea.setVisibility(View.GONE);
			}
			else { 
				resultArea.setVisibility(View.VISIBLE);
			}
        });

		// afterParsing also stops the spinner. The 15000 ms timer stops it in any case, including
		// when loadData rejects the date and sends nothing.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			loadData(true);
			Handler handler = new Handler();
			handler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 15000);
		});
	}

	/**
	 * Checks the date text and clears the previous results before sending the daily report
	 * request. Parsing and display run later in the XMLResponse callbacks.
	 */
	private void loadData(boolean silent){

        // find() accepts the text if a yyyy-MM-dd shaped run appears anywhere in it. The whole
        // field text is what gets sent, not only the matched part.
        Pattern pattern = Pattern.compile("(\\d{4}\\-\\d{2}\\-\\d{2})",
                Pattern.CASE_INSENSITIVE);
        Matcher matcherDate = pattern.matcher(Date.getText().toString());

        if (matcherDate.find()) {
        	// A fresh list and adapter blank the list view at once, so rows from an earlier search
        	// are not shown while the request runs.
        	masOfListElements = new ArrayList<>();

            adapter = new listAdapter(this, masOfListElements);
            paymentsList.setAdapter(adapter);

            TotalPayment.setText("- - -");
            TotalSumFrom.setText("- - -");
            TotalSumTO.setText("- - -");

            totalSumFrom = 0;
            totalSumTo = 0;
            // Clearing totalReport lets afterParsing tell a totals reply that parsed from one that
            // did not.
            totalReport = null;

            XMLRequest xmlReq = new XMLRequest(this);
            new XMLResponse(
                    xmlReq.DAYLY_REPORT(Date.getText().toString(),
                            PayType.getSelectedItemPosition(),
                    Total.isChecked()),
                    this, silent
            ) {

                String resultCode;

                @Override
                public void parsing(String response) {

                    // dom and root are fields of XMLResponse. A null dom skips all parsing,
                    // leaving the list empty and totalReport null, so afterParsing shows the
                    // no-payments toast.
                    dom = VeryfyXML(response);

                    if(dom != null){
                        root = dom.getDocumentElement();

                        resultCode = resultCodeCheck();
                        // An empty string from resultCodeCheck is treated as success. Any other
                        // value leaves the results empty.
                        if (resultCode.equals("")) {

                            Log.v(tag,"resultCode -> "+resultCode);

                            NodeList payments;
                            NamedNodeMap attr;
                            int leng;

                            if (Total.isChecked()) {

                                // Only the first rep element is read. Its count, sum and payfrom
                                // attributes become totalReport[0], [1] and [2].
                                payments = root.getElementsByTagName("rep");
                                attr = payments.item(0).getAttributes();
                                String totalCount = attr.getNamedItem("count").getNodeValue();
                                String totalSum = attr.getNamedItem("sum").getNodeValue();
                                String totalPay = attr.getNamedItem("payfrom").getNodeValue();

                                totalReport = new String[]{totalCount,totalSum,totalPay};

                                Log.d(tag,totalCount+" - "+totalSum+" - "+totalPay);
                            } else {

                                paymentMask newMask;

                                // Each payment element becomes one row. The attributes account,
                                // resultCode, payto and payfrom are all looked up by name.
                                payments = root.getElementsByTagName("payment");
                                leng = payments.getLength();

                                int statusImage;

                                for(int i=0;i<leng;i++){
                                    attr = payments.item(i).getAttributes();
                                    String account = attr.getNamedItem("account").getNodeValue();
                                    String resCode = attr.getNamedItem("resultCode").getNodeValue();
                                    String payTo = attr.getNamedItem("payto").getNodeValue();
                                    String payFrom = attr.getNamedItem("payfrom").getNodeValue();

                                    Log.d(tag,account+" - "+resCode+" - "+payTo+" - "+payFrom);

                                    // The icon is chosen from the numeric result code. Codes not
                                    // listed fall to the error icon, and several codes share one
                                    // icon: 0, 85 and 185 to 188 all show result_ok.
                                    switch (Integer.parseInt(resCode)) {
                                        case -90:
                                            statusImage = R.drawable.result_white;//- начатый - оплачиваемый
                                            break;
                                        case 0:
                                            statusImage = R.drawable.result_ok;//Оплачено полностью
                                            break;
                                        case 1:
                                            statusImage = R.drawable.result_yello;//Зачисление на лицевой счет
                                            break;
                                        case 85:
                                            statusImage = R.drawable.result_ok;//Оплачено частично
                                            break;
                                        case 215:
                                            statusImage = R.drawable.result_yello;//Терминал не определен (возможно регистрация)
                                            break;
                                        case 181://запрос на отмену платежа (пополнение сч)
                                            statusImage = R.drawable.result_forward;
                                            break;
                                        case 186://запрос на отмену платежа (оплата)
                                        case 185://запрос на отмену платежа (отзыв платежа)
                                        case 188:
                                        case 187:
                                            statusImage = R.drawable.result_ok;
                                            break;
                                        case 183://возврат исходя из "запрос возврата" запроса
                                            statusImage = R.drawable.result_undo;
                                            break;
                                        case 180:
                                            statusImage = R.drawable.result_arrow;//запрос возврата исходя из "запрос возврата" запроса
                                            break;
                                        case 184:
                                            statusImage = R.drawable.result_undo2;//запрос на возврат денег
                                            break;
                                        case 90:
                                            statusImage = R.drawable.result_yello;//В процессе
                                            break;
                                        default:
                                            statusImage = R.drawable.result_error;//Платеж не прошел
                                            break;
                                    }

                                    newMask = new paymentMask();

                                    newMask.setStatus(statusImage);
                                    newMask.setAccount(account);
                                    // Time is always blank for rows built here, so the row's time
                                    // view stays empty.
                                    newMask.setTime("");
                                    newMask.setFromSum(payFrom);
                                    newMask.setToSum(payTo);

                                    masOfListElements.add(newMask);

                                    // payFrom is added to totalSumFrom and payTo to totalSumTo,
                                    // as the rows show them.
                                    totalSumFrom += Double.parseDouble(payFrom);
                                    totalSumTo += Double.parseDouble(payTo);
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterParsing() {

					// Runs for every reply, so the refresh spinner stops even when nothing parsed.
					swipeRefreshLayout.setRefreshing(false);

                    if (Total.isChecked()) {
                        // totalReport is set only by a successful total parse of this request.
                        if (totalReport == null || totalReport[0].equals("0")) {
                            Toast toast=Toast.makeText(context, R.string.Alert_NoPayments, Toast.LENGTH_SHORT);
                            toast.show(); 
                        } else {
                            // showDialog(0) builds the dialog once through onCreateDialog and runs
                            // onPrepareDialog before each show, which is how later searches get
                            // fresh numbers.
                            showDialog(0);
                        }
                    } else {

                        // Hides the keyboard, which may still be open from the date field.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(Date.getApplicationWindowToken(), 0);

                        // Setting a new adapter over the now-filled list makes the ListView
                        // redraw, since nothing calls notifyDataSetChanged on the adapter set
                        // before the request.
                        adapter = new listAdapter(DayliReport.this, masOfListElements);

                        paymentsList.setAdapter(adapter);

                        // An empty list shows the no-payments toast and leaves the date area open.
                        if(masOfListElements.size() <= 0){
                            Toast toast=Toast.makeText(context, R.string.Alert_NoPayments, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            dateArea.setVisibility(View.GONE);
                            resultArea.setVisibility(View.VISIBLE);

                            // Rounding to 4 places trims double noise in the sum. For example,
                            // 0.30000000000000004 becomes 0.3.
                            totalSumFrom = new BigDecimal(totalSumFrom)
                                    .setScale(4, RoundingMode.HALF_UP).doubleValue();
                            totalSumTo = new BigDecimal(totalSumTo)
                                    .setScale(4, RoundingMode.HALF_UP).doubleValue();

                            // The count shown is the number of parsed rows.
                            TotalPayment.setText(masOfListElements.size() + "");
                            TotalSumFrom.setText(totalSumFrom+ "");
                            TotalSumTO.setText(totalSumTo+ "");
                        }
                    }
                }
            }.execute();
        } else {
            Toast.makeText(getBaseContext(), R.string.ALERT_DateError,
                    Toast.LENGTH_LONG).show();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {

	    // Called only for the first showDialog(0). totalReport is non-null at that point because
	    // afterParsing checks it before showing the dialog.
	    AlertDialog.Builder d = new AlertDialog.Builder(this);

	    d.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
	    d.setIcon(R.drawable.info2);

	    d.setMessage(getString(R.string.TF_TotalPayments) + "  " + totalReport[0]
                + "\n" + getString(R.string.TF_FromSum)+"  " + totalReport[1]
                +"\n"+getString(R.string.TF_ToPay)+"  " + totalReport[2]
        );

        // A null listener means OK just dismisses the dialog.
        d.setPositiveButton(R.string.BUTTON_OK, null);

	    return d.create();
	}
	
	/**
	 * Runs before every show, so the cached dialog's message is rebuilt from the current
	 * totalReport.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	    ((AlertDialog)dialog).setMessage(getString(R.string.TF_TotalPayments) + "  " + totalReport[0]
                + "\n" + getString(R.string.TF_FromSum)+"  " + totalReport[1]
                +"\n"+getString(R.string.TF_ToPay)+"  " + totalReport[2]
        );

	    super.onPrepareDialog(id, dialog);
	}
	
	// класс маска отдельного платежа

	public class paymentMask 
	{
		/**
		 * Holds the drawable resource id chosen in parsing, not the server's result code.
		 */
		private int status; // статус платежа
		private String account; // номер счета
		private String time; // время платежа
		/**
		 * fromSum and toSum have no getters. listAdapter reads these private fields directly,
		 * which Java allows between classes nested in the same outer class.
		 */
		private String fromSum; // сумма платежа
		private String toSum; // сумма зачисления

   	    public void setStatus(int txt) {
   	        this.status = txt;
   	    }

   	    public void setAccount(String txt) {
   	        this.account = txt;
   	    }

   	    public void setTime(String txt) {
   	        this.time = txt;
   	    }

   	    public void setFromSum(String txt) {
   	        this.fromSum = txt;
   	    }

   	    public void setToSum(String txt) {
   	        this.toSum = txt;
   	    }

   	    public int getStatus() {
   	        return this.status;
   	    }

   	    public String getAccount() {
   	        return this.account;
   	    }

   	    public String getTime() {
   	        return this.time;
   	    }
	}

	// класс содержит шаблон отдельного платежа

	public class listAdapter extends BaseAdapter 
	{
		private final Context context;
		/**
		 * Keeps the caller's list reference, so rows added to that list later show up once the
		 * view is refreshed.
		 */
		private final ArrayList<paymentMask> paymentValues;

		public listAdapter(Context context, ArrayList<paymentMask> values)
		{
			this.context = context;
			this.paymentValues = values;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{

			// A new row is inflated on every call, and convertView is not used.
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.sent_payments, parent, false);

			ImageView imageView = (ImageView) rowView.findViewById(R.id.SentPayments_Statusimage);
			TextView Account = (TextView) rowView.findViewById(R.id.SentPayments_Account);
			TextView Time = (TextView) rowView.findViewById(R.id.SentPayments_TIme);
			TextView SumFrom = (TextView) rowView.findViewById(R.id.SentPayments_SumFrom);
			TextView SumTo = (TextView) rowView.findViewById(R.id.SentPayments_SumTo);
		    
			// setImageResource receives the drawable id stored by parsing.
			imageView.setImageResource(paymentValues.get(position).getStatus());
		    Account.setText(paymentValues.get(position).getAccount());
			Time.setText(paymentValues.get(position).getTime());
			SumFrom.setText(paymentValues.get(position).fromSum);
			SumTo.setText(paymentValues.get(position).toSum);
		    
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
			// The row position doubles as the item id.
			return position;
		}
	}
}

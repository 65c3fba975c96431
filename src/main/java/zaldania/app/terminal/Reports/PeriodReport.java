/*
 * Shows a turnover report for a chosen date range: the user picks a from and to date, a payment
 * status filter and a grouping, and loadData sends them through XMLRequest.REPORT_PERIOD inside an
 * XMLResponse subclass. Its parsing override turns each rep element of a successful response into
 * a paymentMask row and adds that element's count and two sums into the activity's running totals.
 * afterParsing then shows the rows through listAdapter and the rounded totals in the result area.
 * The Search button and swipe-to-refresh both call loadData, which first replaces the row list and
 * zeroes the totals, so results from two searches never mix.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class PeriodReport extends BaseActivity {

	public String tag = "Period Report";
	
	LinearLayout dateArea;
	  EditText fromDate;
	  EditText toDate;	
	  
	  /**
	   * Status filter; its selected position, in the order of the payType labels, is sent
	   * unchanged as a request argument.
	   */
	  Spinner PayType;
	  public String[] payType;
	  /**
	   * Grouping choice; position 0 gives rows read from the name attribute and position 1 rows
	   * read from the date attribute, and the parser picks its case from this same position.
	   */
	  Spinner PayOpt;
	  public String[] payOpt;	  	  
	  
	  public ListView paymentsList;
	  public ListAdapter adapter;
	  /**
	   * Rows of the current search. loadData builds a new list each time and parsing fills it, so
	   * the adapter set before the request and the one set in afterParsing both point at the same
	   * list.
	   */
	  private ArrayList<paymentMask> masOfListElements;   
	
	  SwipeRefreshLayout swipeRefreshLayout; 
	  
	  LinearLayout resultArea;
	  TextView TotalPayments;
	  TextView TotalSumFrom;
	  TextView TotalSumTO;
	  
	  /**
	   * Running sums over every rep element of the last response, zeroed in loadData before each
	   * request and rounded for display in afterParsing.
	   */
	  public int totalPayments;
	  public double totalSumFrom;
	  public double totalSumTo; 	
					
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setActivityTitle(getString(R.string.REPORT_MENU_LABEL4));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_report);
        
        payType = new String[]{getString(R.string.REPORT_ALLPAYMENTS),getString(R.string.REPORT_SUCCEEDPAYMENTS),
        						getString(R.string.REPORT_CANCELEDPAYMENTS),getString(R.string.REPORT_NOTSUCCEEDPAYMENTS)};
        payOpt = new String[]{getString(R.string.REPORT_WITHBUILD_PROVIDERS),getString(R.string.REPORT_WITHBUILD_DATE)};	
        
        dateArea = (LinearLayout) findViewById(R.id.PeriodRepord_dateArea);
        fromDate = (EditText) findViewById(R.id.PeriodRepord_fromDate);
        toDate = (EditText) findViewById(R.id.PeriodRepord_toDate);	
        PayType = (Spinner) findViewById(R.id.PeriodRepord_PayType);
        PayOpt = (Spinner) findViewById(R.id.PeriodRepord_PayOpt);
        Button Search = (Button) findViewById(R.id.PeriodRepord_Search);
        ImageButton hideDateArea = (ImageButton) findViewById(R.id.PeriodRepord_hideDateArea);
        paymentsList = (ListView) findViewById(R.id.PeriodRepord_list);
        ImageButton hideResult = (ImageButton) findViewById(R.id.PeriodRepord_hideResult);
        
        resultArea = (LinearLayout) findViewById(R.id.PeriodRepord_resultArea);
        resultArea.setVisibility(View.GONE);
        TotalPayments = (TextView) findViewById(R.id.PeriodRepord_TotalPayments);
        TotalSumFrom = (TextView) findViewById(R.id.PeriodRepord_TotalSumFrom);
        TotalSumTO = (TextView) findViewById(R.id.PeriodRepord_TotalSumTO);
        
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swPeriodReport);
        
        ArrayAdapter<String> PayType_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payType);
        PayType_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PayType.setAdapter(PayType_adapter);
        
        ArrayAdapter<String> PayOpt_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payOpt);
        PayOpt_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PayOpt.setAdapter(PayOpt_adapter);
        
        // Both fields start at today's date in padded yyyy-MM-dd form; Calendar.MONTH is
        // zero-based, so month 0 and day 5 become -01-05. setSelection(10) puts the cursor after
        // the ten characters.
        Calendar cal = Calendar.getInstance(); 
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);        
        String MOUNTH = ((month + 1) < 10) ? "0" + (month + 1) : String.valueOf(month + 1); 
        String DAY = (day < 10) ? "0" + (day) : String.valueOf(day); 
        fromDate.setText(cal.get(Calendar.YEAR) + "-" + MOUNTH + "-" + DAY);
        fromDate.setSelection(10);
        toDate.setText(cal.get(Calendar.YEAR) + "-" + MOUNTH + "-" + DAY);
        toDate.setSelection(10);
        
        fromDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The picker opens on the date captured in cal when the screen was created, not on
				// what the field now holds; the chosen date is written back in the same padded
				// form.
				new DatePickerDialog(PeriodReport.this, new DatePickerDialog.OnDateSetListener() {   
				    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				    	String MONTH = ((monthOfYear + 1) < 10) ? "0" +(monthOfYear + 1) : String.valueOf(monthOfYear + 1); 
				        String DAY = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
				        fromDate.setText(year + "-" + MONTH + "-" + DAY);
				        fromDate.setSelection(10);
				    }
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
			}
		});
        
        toDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(PeriodReport.this, new DatePickerDialog.OnDateSetListener() {   
				    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				    	String MONTH = ((monthOfYear + 1) < 10) ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1); 
				        String DAY = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
				    	toDate.setText(year + "-" + MONTH + "-" + DAY);
				    	toDate.setSelection(10);
				    }
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();				
			}
		});
        
        Search.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Passes false as show; the swipe path passes true, and the flag goes straight to
				// the XMLResponse constructor.
				loadData(false);								
			}
		});
        
        hideDateArea.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// isShown is true only while the view and all its ancestors are visible and
				// attached; here it decides between hiding and showing the area.
				if (dateArea.isShown()) { dateArea.setVisibility(View.GONE); }
				else { dateArea.setVisibility(View.VISIBLE); }
			}
		});
        
        hideResult.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (resultArea.isShown()) { resultArea.setVisibility(View.GONE); }
				else { resultArea.setVisibility(View.VISIBLE); }
			}
		});
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				// The spinner is cleared by afterParsing or by this runnable after 15000 ms,
				// whichever runs first, so it stops within 15 seconds even if afterParsing never
				// runs.
				loadData(true);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 15000);				
			}
		});				
	}
	
	/**
	 * One report row. account holds the provider name for grouping 0 or the date for grouping 1,
	 * and all values stay as the response strings. fromSum and toSum have no getters; listAdapter
	 * reads the private fields directly, which Java allows inside the enclosing class.
	 */
	public class paymentMask {
		private String account;
		private String count;
		private String fromSum;
		private String toSum;		
		
		public void setAccount(String txt) { account = txt; }
		public void setCount(String txt) { count = txt; }
		public void setFromSum(String txt) { fromSum = txt; }
		public void setToSum(String txt) { toSum = txt; }
		
		public String getAccount() { return account; }
		public String getCount() { return count; }		
	}
	
	private void loadData(final boolean show){
		
		// find() looks for the pattern anywhere in the text, so a field that only contains a
		// yyyy-MM-dd run also passes, and the full field text is what goes into the request. If
		// either field fails, a date error toast is shown and nothing is sent.
		Pattern p = Pattern.compile("(\\d{4}\\-\\d{2}\\-\\d{2})",Pattern.CASE_INSENSITIVE);
		Matcher m1 = p.matcher(fromDate.getText().toString());
		Matcher m2 = p.matcher(toDate.getText().toString());
		
		if(m1.find() && m2.find()) {

			final XMLRequest newRequest = new XMLRequest(this);
			final int grouping = PayOpt.getSelectedItemPosition();
			
			// Clearing the list, adapter and totals first means an empty or failed response leaves
			// nothing from an earlier search on screen.
			masOfListElements = new ArrayList<paymentMask>();
			adapter = new listAdapter(this, masOfListElements);
			paymentsList.setAdapter(adapter);		
			
			TotalPayments.setText("- - -");
			TotalSumTO.setText("- - -");
			TotalSumFrom.setText("- - -");			
			totalPayments = 0;
			totalSumTo = 0.0;
			totalSumFrom = 0.0;
			
			resultArea.setVisibility(View.GONE);
			
			XMLResponse sendPOST = new XMLResponse(newRequest.REPORT_PERIOD(
					fromDate.getText().toString(),
					toDate.getText().toString(),
					PayType.getSelectedItemPosition(),
					grouping), PeriodReport.this, show) {
				
				String resultCode; 
				
				@Override
				public void parsing(String responce) {
					
					// Rows are read only when VeryfyXML returns a document and resultCodeCheck
					// gives the string "0"; otherwise the list stays empty and afterParsing shows
					// the no-payments toast.
					dom = VeryfyXML(responce);
					
					if (dom !=null) {
						
						root = dom.getDocumentElement();
						resultCode = resultCodeCheck();
						
						if(resultCode.equals("0")) {
							
							NodeList nodes = root.getElementsByTagName("rep");
							Log.v(tag,"resultCode -> "+ resultCode);
							
							// Each rep element becomes at most one row, and its values come from
							// attributes looked up by name.
							for(int i = 0; i < nodes.getLength(); i++){
					
								Node track = nodes.item(i);
								NamedNodeMap attributes = track.getAttributes();
								paymentMask newPayment  = new paymentMask();
								String account = "";
								String id_prv = "";
								String count = "0";
								String payfrom = "0";
								String realpay = "0";
								
								// The grouping is the one the request was sent with.
								switch (grouping) {
								
									case 0:
									   account = attributes.getNamedItem("name").getNodeValue();
									   id_prv = attributes.getNamedItem("id_prv").getNodeValue();
									   count = attributes.getNamedItem("count").getNodeValue();
									   payfrom = attributes.getNamedItem("payfrom").getNodeValue();
									   realpay = attributes.getNamedItem("realpay").getNodeValue();
									   
									   Log.d(tag, account + " - " + id_prv + " - " + count + " - " + payfrom + " - " + realpay);
					  						  						   
									   newPayment.setAccount(account);	
									   newPayment.setCount(count);
									   newPayment.setFromSum(payfrom);
									   newPayment.setToSum(realpay);
									   
									   masOfListElements.add(newPayment);	
									   
									   break;
									   
									case 1:
									   account = attributes.getNamedItem("date").getNodeValue();
									   count = attributes.getNamedItem("count").getNodeValue();
									   payfrom = attributes.getNamedItem("payfrom").getNodeValue();
									   realpay = attributes.getNamedItem("realpay").getNodeValue();
									   
									   Log.d(tag, account + " - " + count + " - " + payfrom + " - " + realpay);
					  						  						   
									   newPayment.setAccount(account);	
									   newPayment.setCount(count);
									   newPayment.setFromSum(payfrom);
									   newPayment.setToSum(realpay);
									   
									   masOfListElements.add(newPayment);
									   
									   break;
									   
									case 2:
									   break;
									   
									case 3:						
									   break;
								}							
								
								// The totals take payfrom into totalSumFrom and realpay into
								// totalSumTo, as the row fields do.
								totalPayments += Integer.parseInt(count);
								// For two rows with count 3 and 2 and payfrom 10.5 and 4,
								// totalPayments ends at 5 and totalSumFrom at 14.5. count must
								// parse as an int and the sums as doubles, or the parse throws.
								totalSumFrom += Double.parseDouble(payfrom);
								totalSumTo += Double.parseDouble(realpay);							   							   					  					
							}							
						}														
					}								
				}

				@Override
				public void afterParsing() {

					// Reads the rows and totals that parsing filled, and stops the refresh spinner
					// whether or not rows arrived.
					swipeRefreshLayout.setRefreshing(false);				
					
					if(masOfListElements.size() > 0) {  
						
						  // Hides the keyboard from either date field before the results replace
						  // the form.
						  InputMethodManager inputMethodManager = 
			                      (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			                  inputMethodManager.hideSoftInputFromWindow(
			                       toDate.getApplicationWindowToken(), 0);
			                  inputMethodManager.hideSoftInputFromWindow(
			                       fromDate.getApplicationWindowToken(), 0);
			                  
						  
						  // A new adapter over the same list makes the ListView show the rows
						  // added during parsing.
						  adapter = new listAdapter(PeriodReport.this, masOfListElements);
						  paymentsList.setAdapter(adapter);
						  dateArea.setVisibility(View.GONE);
						  resultArea.setVisibility(View.VISIBLE);	
						  
						  // Rounds to 4 decimals to hide double-sum noise. For example,
						  // 10.10000000001 becomes 10.1.
						  totalSumFrom = new BigDecimal(totalSumFrom).setScale(4, RoundingMode.HALF_UP).doubleValue();
						  totalSumTo = new BigDecimal(totalSumTo).setScale(4, RoundingMode.HALF_UP).doubleValue();
						  
						  // Totals are shown in Java's default double form, so 14.5 prints as 14.5
						  // and 100 as 100.0.
						  TotalPayments.setText(totalPayments + "");
						  TotalSumFrom.setText(totalSumFrom + "");
						  TotalSumTO.setText(totalSumTo + "");
					  }
					  else {
						  // With no rows the date area stays open and the result area stays
						  // hidden, as loadData left it.
						  Toast.makeText(context, R.string.Alert_NoPayments, Toast.LENGTH_SHORT).show();
					  }						 							
				}
			};
			sendPOST.execute();
	} else {
		Toast.makeText(getBaseContext(), R.string.ALERT_DateError, Toast.LENGTH_LONG).show();
	  }
  }
	
	/**
	 * Builds each row from period_report_list: the provider name or date, the count after the
	 * TF_Count label, and both sums exactly as received.
	 */
	public class listAdapter extends BaseAdapter {
	    private final Context context;
	    private final ArrayList<paymentMask> paymentValues;

	    public listAdapter(Context context, ArrayList<paymentMask> paymentValues) {
	    	
	        this.context = context;
	        this.paymentValues = paymentValues;
	    }

	    @Override
       public View getView(int position, View convertView, ViewGroup parent) { 
	            
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView =  inflater.inflate(R.layout.period_report_list, parent, false);
	
	        TextView operatorORdate = (TextView) rowView.findViewById(R.id.PeriodReportListItem_operatorORdate);
	        TextView Count = (TextView) rowView.findViewById(R.id.PeriodReportListItem_Count);
	        TextView FromSum = (TextView) rowView.findViewById(R.id.PeriodReportListItem_FromSum);
	        TextView ToSum = (TextView) rowView.findViewById(R.id.PeriodReportListItem_ToSum);
	        
	        operatorORdate.setText(paymentValues.get(position).account);
	        Count.setText(getString(R.string.TF_Count) + " " + paymentValues.get(position).count);
	        FromSum.setText(paymentValues.get(position).fromSum);
	        ToSum.setText(paymentValues.get(position).toSum);
	        	             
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
	        // Ids are positions, so they change whenever the list is rebuilt.
	        return position;
	    }
   }
}

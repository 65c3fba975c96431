/*
 * Shows one stored payment, passed in as a string array extra, and lets the agent cancel or resend
 * it through the server. onCreate fills the text views from the array and from the CONFIG row for
 * the payment's pid, which also sets cnl. onCreateOptionsMenu then uses cnl and the stored result
 * code to offer a cancel menu, a restart menu or none. A menu item opens a yes/no dialog (id 0 or
 * 1), whose yes opens dialog 2 with the chosen action; dialog 2 checks the typed agent id, sends
 * an XML request and writes the server's reply into the PAYMENTS table.
 */
package zaldania.app.terminal.Reports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.Profiles;
import zaldania.app.terminal.Utils.TimeConverter;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class paymentInfo extends BaseActivity {
	public String tag = "Payment Info";
	/**
	 * Positions as the code uses them: 0 result code, 1 trn, 2 from-sum, 3 to-sum, 4 pid, 5
	 * account, 6 time. It is set in onCreate and read later by the menu and the dialog callbacks,
	 * so it must hold at least seven entries.
	 */
	private String[] payment;
	/**
	 * Starts empty, so the menu check cannot throw when no CONFIG row was found; a value of "1"
	 * together with result code "0" is what enables the cancel menu.
	 */
	public String cnl = "";

	protected void onCreate(Bundle savedInstanceState) {
		setActivityTitle(getString(R.string.REPORT_PaymentInfo)); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_info);
		
		TextView ProviderName = (TextView)findViewById(R.id.PaymentInfo_ProviderName);
		TextView NumFieldType = (TextView)findViewById(R.id.PaymentInfo_NumFieldType);
		TextView TelNumber = (TextView)findViewById(R.id.PaymentInfo_TelNum);
		TextView FromSum = (TextView)findViewById(R.id.PaymentInfo_FromSum);
		TextView ToSum = (TextView)findViewById(R.id.PaymentInfo_Tosum);
		TextView Date = (TextView)findViewById(R.id.PaymentInfo_Date);
		TextView TRN = (TextView)findViewById(R.id.PaymentInfo_TRN);
		TextView Status = (TextView)findViewById(R.id.PaymentInfo_Status);
		
		
		// requireNonNull throws NullPointerException if the activity was started without extras.
		payment = Objects.requireNonNull(getIntent().getExtras()).getStringArray("payment");
		// When true, payment[6] must hold epoch milliseconds as text, parsed with Long.parseLong;
		// when false, it is shown exactly as stored.
		boolean convertTime = getIntent().getExtras().getBoolean("convertTime");
		
		Map<String, String> params = getOperatorInfo(payment[4]);
	
		String Provider = "";
		String field = "";
		// finish() only schedules the close, so the rest of onCreate still runs and fills the
		// views with an empty provider name and field label.
		if(params == null){
			Log.e(tag, "Can't find service with pid -> " + payment[4]);
			Toast.makeText(this, R.string.ALERT_ServisesUnavailable, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			Provider = params.get("pname");
			cnl = params.get("cnl");
			field = params.get("field");
		}
		
		String Date_payment = ""; 
		if (convertTime) {
			Date_payment = new TimeConverter(Long.parseLong(payment[6])).viewForm();
		}else
			Date_payment = payment[6];
		ProviderName.setText(Provider);
		NumFieldType.setText(field);
		TelNumber.setText(payment[5]);
		FromSum.setText(payment[2]);
		ToSum.setText(payment[3]);
		Date.setText(Date_payment);
		TRN.setText(payment[1]);
		// Goes through resultCodeGetName, so a non-numeric payment[0] throws NumberFormatException
		// here.
		Status.setText(resultCodeGetName(payment[0]));	
	}
	/**
	 * Reads only the first CONFIG row matching pid and returns its pname, cnl and field label, or
	 * null when no row matches. The field column must hold integer text or Integer.parseInt
	 * throws.
	 */
	private Map<String, String> getOperatorInfo(String pid){
		Log.d(tag, "getOperatorInfo: " + pid);
		// service 509 is looked up under the configuration of 474
		if (pid.equals("509"))
			pid = "474";
		Log.d(tag, "getOperatorInfo: " + pid);
		Map<String, String> map = null;
		DataBase db = new DataBase(paymentInfo.this);
		SQLiteDatabase mDB = db.getReadableDatabase();
		Cursor mCr = mDB.query("CONFIG", null, "pid=?", new String[]{pid}, null, null, null);
		if(mCr.moveToFirst()){
			map = new HashMap<String, String>();
			int ColIndex = mCr.getColumnIndex("pname");
			int ColIndexCNL = mCr.getColumnIndex("cnl");
			int ColField = mCr.getColumnIndex("field");
			String pname = mCr.getString(ColIndex);
			String cnl = mCr.getString(ColIndexCNL);
			// For example a stored field of "9" gives the card-number label followed by ":", and
			// any value outside 1 to 9 gives the telephone label.
			String field = getField(Integer.parseInt(mCr.getString(ColField))) + ":";
			
			map.put("pname", pname);
			map.put("cnl", cnl);
			map.put("field", field);
		}
		// Both the cursor and the database are closed on every path, whether or not a row was
		// found.
		mCr.close();
		mDB.close();
		return map;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		if (cnl.equals("1") && payment[0].equals("0"))
			inflater.inflate(R.menu.payment_info_cancel, menu);
		else if (!payment[0].equals("1") && !payment[0].equals("-90") && !payment[0].equals("90") &&
				!payment[0].equals("180") && !payment[0].equals("181") && !payment[0].equals("183") &&
				!payment[0].equals("184") && !payment[0].equals("185") && !payment[0].equals("186") &&
				!payment[0].equals("187") && !payment[0].equals("188") && !payment[0].equals("0"))
			inflater.inflate(R.menu.payment_info_restart, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The two menu ids map to dialog ids 0 and 1, which onCreateDialog builds.
		switch (item.getItemId()) {
		case R.id.SubPpaymentInfo_CancelPayment:
			showDialog(0);
			break;
		case R.id.SubPpaymentInfo_RestartPayment:
			showDialog(1);
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id, Bundle args){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
		dialog.setIcon(R.drawable.info2);
		switch (id) {
		case 0:
			dialog.setMessage(R.string.Alert_CancelPayment);
			dialog.setNegativeButton(R.string.BUTTON_NO, null);
			dialog.setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle b = new Bundle();
					b.putString("action", "cancel");
					showDialog(2, b);
				}
			});
			break;
		case 1:
			dialog.setMessage(R.string.Alert_RestsartPayment);
			dialog.setNegativeButton(R.string.BUTTON_NO, null);
			dialog.setPositiveButton(R.string.BUTTON_YES, (dialog1, which) -> {
				Bundle b1 = new Bundle();
				b1.putString("action", "restart");
				showDialog(2, b1); 
			});
			break;
		case 2:
			// Dialog 2 uses its own OK and Cancel buttons instead of builder buttons, so it stays
			// open until removeDialog is called.
			LinearLayout lLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.enter_agentid_dialog, null);
			final EditText agentID = (EditText) lLayout.findViewById(R.id.EnterAgentId_ID);
			final Button EnterAgentId_OK = (Button)lLayout.findViewById(R.id.EnterAgentId_OK);
			final Button EnterAgentId_Cancel = (Button)lLayout.findViewById(R.id.EnterAgentId_Cancel);
			EnterAgentId_OK.setOnClickListener(v1 -> {
				// An empty entry and a wrong agent id both end in the same wrong-agent toast.
				if (agentID.getText().toString().length() > 0) { 
					if (agentID.getText().toString().equals(Profiles.id_agent)){
						// args is the Bundle given to showDialog(2, ...); any action other than
						// "restart" sends a cancel request.
						final String action = args.getString("action"); 
						final Calendar c = Calendar.getInstance();
						// Captured at the click and stored as the "time" column of the new row if
						// a resend is accepted.
						final String time = String.valueOf(c.getTimeInMillis());
						TimeConverter cliTime = new TimeConverter(c.getTimeInMillis());
						XMLRequest req = new XMLRequest(paymentInfo.this);
						// A resend gets a fresh TRN, which its new PAYMENTS row keeps.
						final String newTRN = req.getTRN();
						String requestXML = "";
						if (action.equals("restart")){
							// A resend reuses the stored sums, pid and account, with the fresh TRN
							// and the current client time.
							requestXML = req.PAY(null, "1", payment[2], newTRN, payment[2], payment[3], payment[4], payment[5], "", cliTime.xmlForm());
						}else{
							// A cancel request carries only the stored trn.
							requestXML = req.PAYMENT_CANCEL_REQUEST(payment[1]);
						}
						// parsing receives the raw reply text; afterParsing then shows the
						// resulting alert and closes dialog 2.
						new XMLResponse(requestXML, this){
							String resultCode;
							String alert;
							String requestNum;
							@Override
							public void parsing(String out) {
								dom = VeryfyXML(out);
								if(dom != null){
									root =  dom.getDocumentElement();
									resultCode = resultCodeCheck();
									// Only an empty string from resultCodeCheck lets the reply be
									// written to the database; otherwise alert stays unset.
									if (resultCode.equals("")){
										DataBase db = new DataBase(paymentInfo.this);
										SQLiteDatabase mDB = db.getWritableDatabase();
										ContentValues cv = new ContentValues();
										Log.v(tag, "Create element");
										// The requestNum text tells which request the reply
										// answers and picks the branch for every payment element.
										Node request = root.getElementsByTagName("requestNum").item(0);
										requestNum = request.getFirstChild().getNodeValue();
										Log.v("Parsing", request.getFirstChild().getNodeValue());
										NodeList prov = root.getElementsByTagName("payment");
										for(int a = 0; a < prov.getLength(); a++){
											Node n = prov.item(a);
											NamedNodeMap attr = n.getAttributes();
											// Cancel branch: updates the PAYMENTS row whose trn
											// matches the returned one with the returned code, and
											// builds the alert with the two-argument
											// resultCodeGetName.
											if (requestNum.equals("PAYMENT_CANCEL_REQUEST")){
												String trn = attr.getNamedItem("trn").getNodeValue();
												String cancelCode = attr.getNamedItem("resultCode").getNodeValue();
												cv.put("resultCode", cancelCode);
												mDB.update("PAYMENTS", cv, "trn=?", new String[]{trn});
												alert = resultCodeGetName(cancelCode, false);
											}else{
												resultCode = attr.getNamedItem("resultCode").getNodeValue();
												cv.put("profileID", paymentInfo.this.currentProfileID);
												cv.put("status", "1");
												cv.put("resultCode", resultCode);
												cv.put("trn", newTRN);
												cv.put("fsum", paymentInfo.this.payment[2]);
												cv.put("tsum", paymentInfo.this.payment[3]);
												cv.put("pid", paymentInfo.this.payment[4]);
												cv.put("account", paymentInfo.this.payment[5]);
												cv.put("time", time); 
												if (resultCode.equals("90")){
													mDB.insert("PAYMENTS", null, cv);
													alert = paymentInfo.this.getString(R.string.Alert_PaymentSend);
												}else
													alert = paymentInfo.this.getString(R.string.Alert_PaymentFailed);
											}
										}
										// Closed once after all payment elements are handled.
										mDB.close();
									}
								}
							}
							@Override
							public void afterParsing(){
								Toast.makeText(paymentInfo.this, alert, Toast.LENGTH_SHORT).show(); 
								// Removed rather than dismissed, so the next resend or cancel
								// rebuilds dialog 2 with fresh args.
								paymentInfo.this.removeDialog(2);
							}
							
						}.execute();
					}else{
						Toast.makeText(this, getString(R.string.Alert_WrongAgentID), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, getString(R.string.Alert_WrongAgentID), Toast.LENGTH_SHORT).show();
				}
			});
			// Also uses removeDialog, for the same reason as after a reply.
			EnterAgentId_Cancel.setOnClickListener(v12 -> removeDialog(2));
			dialog.setView(lLayout);
			break;
		}
		return dialog.create();
	}
	/**
	 * Maps CONFIG field types 1 to 9 to label strings; every other value, including 0 or
	 * negatives, falls through to the telephone label.
	 */
	public String getField(int type){
		switch (type) {
		case 1:
			return getString(R.string.TF_ClientAccNum);
		case 2:
			return getString(R.string.TF_Login);
		case 3:
			return getString(R.string.TF_CaseNum);
		case 4:
			return getString(R.string.TF_2Pay);
		case 5:
			return getString(R.string.TF_AccIdNum);
		case 6:
			return getString(R.string.TF_AdvNum);
		case 7:
			return getString(R.string.TF_PersonalAccNum);
		case 8:
			return getString(R.string.TF_ContractNum);
		case 9:
			return getString(R.string.TF_CardNum);
		default:
			return getString(R.string.TF_TelNum);
		}
	}
	/**
	 * Parses the code as an int and returns its status string, or the unknown-status string for
	 * any value without a case. For example "-90" gives sts_M90 and "3" gives sts_unknown; null or
	 * non-numeric text throws NumberFormatException.
	 */
	public String resultCodeGetName(String resultCode){
		String name = getString(R.string.sts_unknown);
		switch (Integer.parseInt(resultCode)) {
			case 0:
				name = getString(R.string.sts_0);
				break;
		
			case 1:
				name = getString(R.string.sts_1);
				break;
		
			case 2:
				name = getString(R.string.sts_2);
				break;
		
			case 4:
				name = getString(R.string.sts_4);
				break;
		
			case 5:
				name = getString(R.string.sts_5);
				break;
		
			case 7:
				name = getString(R.string.sts_7);
				break;
		
			case 8:
				name = getString(R.string.sts_8);
				break;
		
			case 10:
				name = getString(R.string.sts_10);
				break;
		
			case 11:
				name = getString(R.string.sts_11);
				break;
		
			case 12:
				name = getString(R.string.sts_12);
				break;
		
			case 13:
				name = getString(R.string.sts_13);
				break;
		
			case 14:
				name = getString(R.string.sts_14);
				break;
				
			case 50:
				name = getString(R.string.sts_50);
				break;

			case 76:
				name = getString(R.string.sts_76);
				break;
		
			case 77:
				name = getString(R.string.sts_77);
				break;
		
			case 84:
				name = getString(R.string.sts_84);
				break;
		
			case 85:
				name = getString(R.string.sts_85);
				break;
		
			case 86:
				name = getString(R.string.sts_86);
				break;
		
			case 87:
				name = getString(R.string.sts_87);
				break;
		
			case -90:
				name = getString(R.string.sts_M90);
				break;
		
			case 90:
				name = getString(R.string.sts_90);
				break;
		
			case 130:
				name = getString(R.string.sts_130);
				break;
			
			case 133:
				name = getString(R.string.sts_133);
				break;
				
			case 150:
				name = getString(R.string.sts_150);
				break;
		
			case 155:
				name = getString(R.string.sts_155);
				break;

			case 166:
				name = getString(R.string.sts_166);
				break;
		
			case 177:
				name = getString(R.string.sts_177);
				break;
		
			case 180:
				name = getString(R.string.sts_180);
				break;
		
			case 181:
				name = getString(R.string.sts_181);
				break;
		
			case 183:
				name = getString(R.string.sts_183);
				break;
		
			case 184:
				name = getString(R.string.sts_184);
				break;
		
			case 185:
				name = getString(R.string.sts_185);
				break;
		
			case 186:
				name = getString(R.string.sts_186);
				break;
		
			case 187:
				name = getString(R.string.sts_187);
				break;
		
			case 188:
				name = getString(R.string.sts_188);
				break;

			case 193:
				name = getString(R.string.sts_193);
				break;

			case 194:
				name = getString(R.string.sts_194);
				break;

			case 195:
				name = getString(R.string.sts_195);
				break;

			case 210:
				name = getString(R.string.sts_210);
				break;

			case 211:
				name = getString(R.string.sts_211);
				break;

			case 212:
				name = getString(R.string.sts_212);
				break;
		
			case 215:
				name = getString(R.string.sts_215);
				break;
		
			case 220:
				name = getString(R.string.sts_220);
				break;
		
			case 240:
				name = getString(R.string.sts_240);
				break;
		
			case 241:
				name = getString(R.string.sts_241);
				break;
		
			case 242:
				name = getString(R.string.sts_242);
				break;
		
			case 244:
				name = getString(R.string.sts_244);
				break;

			case 245:
				name = getString(R.string.sts_245);
				break;
		
			case 270:
				name = getString(R.string.sts_270);
				break;
		
			case 271:
				name = getString(R.string.sts_271);
				break;
		
			case 280:
				name = getString(R.string.sts_280);
				break;
		
			case 300:
				name = getString(R.string.sts_300);
				break;
		}
		return name;
	}
}

/*
 * Collects an account number and amount for one payment provider, shows the net amount after
 * commission, and sends a payment request after a confirmation dialog. getProviderInfo loads the
 * provider's settings into shared fields (name, commission, limits, account lengths, field type,
 * precheck and double-entry flags). The input filters, watchers, button handlers and dialogs all
 * read those fields. In fast-pay mode the provider is picked from the prefix typed into the
 * account field; otherwise it comes from the "pid" extra. Pay opens dialog 0, whose positive
 * button sends PAY_v2 and stores accepted payments in PAYMENTS, while CheckBalance queries
 * ABONENT_INFO and shows the balance in dialog 1.
 */
package zaldania.app.terminal.SetPayment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class payForm extends BaseActivity {
public TextView providerName;
public TextView FieldName,FieldTelSmsName,Comission,SumTo,PrechekInfo;
public EditText TelNum,SumFrom,TelNumSms;
public Button Pay,CheckBalance;
/**
 * lf is the shortest account text Pay and CheckBalance accept. lt is the maximum length applied
 * through LengthFilter; it starts at 3 so fast pay can accept a prefix before any provider is
 * known.
 */
public int lf=0;
public int lt=3;
/**
 * cms is a percentage. maxsum is checked against the entered gross amount with cms added back,
 * while minsum is checked against the net amount in SumTo.
 */
public double cms,minsum,maxsum;
/**
 * Provider id as a string; it must parse as an integer because getProviderInfo switches on
 * Integer.parseInt(pid). Fast pay uses "0" when no provider matches.
 */
public String pid;
/**
 * Numeric code from the CONFIG row that chooses the account label in getProviderInfo; values
 * outside 1 to 10 fall back to the phone-number label.
 */
public int field;
public String account;
public String tag="PayForm";
public String numTel_FieldType;
/**
 * Written by the CheckBalance reply parser and shown as the message of dialog 1.
 */
public String userBalance;
/**
 * Layout of the confirmation dialog, kept so onPrepareDialog can refresh the same views each time
 * the dialog is shown again.
 */
public LinearLayout view;
public boolean fastPay;
private ImageView operatorLogo;
public String gblParam;
/**
 * precheck 1 keeps Pay disabled until sendOnlineCheck gets result "0". doubleentry shows
 * TelNumSms, whose text is joined into the account when paying.
 */
public int precheck=0;
public boolean doubleentry=false;

@Override
protected void onCreate(Bundle savedInstanceState) {
	// The boolean extra selects between provider detection by prefix and a fixed pid passed in the
	// intent.
	fastPay=getIntent().getExtras().getBoolean("fastPay",false);
	
	setActivityTitle(getString(fastPay? R.string.MAIN_MENU_LABEL0: R.string.MAIN_MENU_LABEL1));
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pay);
	
	this.operatorLogo=(ImageView) findViewById(R.id.Pay_OperatorLogo);
	this.providerName=(TextView) findViewById(R.id.Pay_OperatorName);
	this.FieldName=(TextView) findViewById(R.id.Pay_FieldName);
	this.FieldTelSmsName=(TextView) findViewById(R.id.Pay_FieldTelSmsName);
	this.TelNum=(EditText) findViewById(R.id.Pay_TelNum);
	this.TelNumSms=(EditText) findViewById(R.id.Pay_TelNumSms);
	this.SumFrom=(EditText) findViewById(R.id.Pay_FromSum);
	this.SumTo=(TextView) findViewById(R.id.Pay_ToSum);
	this.Comission=(TextView) findViewById(R.id.Pay_Commis);
	this.PrechekInfo=(TextView) findViewById(R.id.textPrechekInfo);
	this.Pay=(Button) findViewById(R.id.Pay_PayButton);
	this.CheckBalance=(Button) findViewById(R.id.Pay_ChackBalanse);

	if(fastPay){
		TelNum.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Until a provider is found, at most three characters can be typed, which is enough to
		// hold any prefix findProviderByPreffix knows.
		TelNum.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lt)});
		FieldName.setText(getString(R.string.TF_TelNum)+":");
		
		TelNum.addTextChangedListener(new TextWatcher() {
			
			@Override	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean providerInfoFound=false;
				// With two or three characters the prefix is looked up again, and the length
				// filter is reapplied with the provider's lt. Example: "98" gives "416"; "981" has
				// no entry, so findProviderByPreffix keeps "416" and its settings load again.
				if((s.length()>1)&&(s.length()<4)){
					pid=findProviderByPreffix(s.toString());
					providerInfoFound=getProviderInfo(pid);
					Log.d("TAG","first pid = "+pid);
					TelNum.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lt)});
				}
				// Clears the provider when the text is one character or shorter, or when two
				// characters matched nothing. Emptying providerName also makes the fast-pay amount
				// filter reject every edit and makes Pay refuse. At three or more characters
				// nothing is cleared here.
				if((s.length()<=1)||((s.length()<3)&&(!providerInfoFound))){
					
					if(operatorLogo.isShown()){
						operatorLogo.setVisibility(View.GONE);
					}
						
					Log.d("TAG","second");
					
					providerName.setText("");
					
					pid="0";
					
					SumFrom.setText("");
					
					cms=0;
					Comission.setText("- - -");
					minsum=0;
					maxsum=0;
					lf=0;
					lt=3;
					field=0;
					CheckBalance.setVisibility(View.GONE);
					
				}
					
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		// Builds the text as it would read after the edit. Returning "" drops the edit and null
		// accepts it. Example: maxsum 1000 and cms 2 give a limit of 1020, so an edit producing
		// 1021 is dropped with a toast.
		InputFilter filter = new InputFilter() {
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        String checkedText=dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()).toString();
				if(providerName.getText().length()>0){
					Log.d("checkedText", ""+checkedText);
					if (checkedText.length() > 0) {
		        		if (Double.parseDouble(checkedText)>(maxsum+(maxsum*cms/100))) {
			        		Log.d("return", ""+checkedText.substring(checkedText.length()-1));
			            	Toast.makeText(payForm.this, getString(R.string.Alert_SumLimitUP), Toast.LENGTH_LONG).show();
			                return "";
			            }
		        	}
		        	return null;
				}else{
					// In fast pay no amount can be typed until a provider name is shown.
					return "";
				}
		    }
		};
		SumFrom.setFilters(new InputFilter[] { filter });
		
	}else{
		
		// If no CONFIG row exists for this pid, a toast is shown and the activity is closed.
		pid=getIntent().getExtras().getString("pid");
		if(!getProviderInfo(pid)){
			
			Log.e(tag, "Can't find service with pid -> "+pid);
			Toast.makeText(this, R.string.ALERT_ServisesUnavailable, Toast.LENGTH_LONG).show();
			finish();
		}
		

		// Applies the lt just loaded by getProviderInfo.
		TelNum.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lt)});
		
		// Same upper-limit check as the fast-pay filter, but without the provider-name condition.
		InputFilter filter = new InputFilter() {
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		    	
		    	Log.d("source", source.toString());
				Log.d("start", ""+start);
				Log.d("end", ""+end);
				Log.d("dest", ""+dest);
				Log.d("dstart", ""+dstart);
				Log.d("dend", ""+dend);
		        
		        String checkedText=dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()).toString();

		        Log.d("checkedText", ""+checkedText);
		        if (checkedText.length() > 0) {

	        		if (Double.parseDouble(checkedText)>(maxsum+(maxsum*cms/100))) {
		        		Log.d("return", ""+checkedText.substring(checkedText.length()-1));
		            	Toast.makeText(payForm.this, getString(R.string.Alert_SumLimitUP), Toast.LENGTH_LONG).show();
		                return "";
		            }
	        	}
		        return null;

		    }
		};
		SumFrom.setFilters(new InputFilter[] { filter });
	}

	

	this.SumFrom.addTextChangedListener(new TextWatcher() {
		
		@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
			
		}
		
		// SumTo is the amount minus cms percent, truncated to whole cents. Example: 100 at 2.5%
		// gives 97.5, and 97.50005*100 truncates to 9750, shown as 97.5. The added 0.00005 keeps a
		// product that falls just below a whole cent through floating-point error from losing that
		// cent.
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length()>0){
				double tmp1=Double.parseDouble(s.toString());
				double tmp2=(int)(((tmp1-(cms*tmp1)/100)+0.00005)*100);
				tmp2=tmp2/100;
				SumTo.setText(""+tmp2);
			}else{
				SumTo.setText("- - -");
			}
			
		}
	});
	
		
	this.Pay.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
			// Checks run in order and only the first failure is reported. Dialog 0 opens only when
			// the provider, the account length, the SMS field (at least nine characters when
			// shown), a non-empty amount and the net minimum all pass.
			if(providerName.getText().length()<=0){
				Toast.makeText(payForm.this, getString(R.string.ALERT_ProviderNotDefined), Toast.LENGTH_LONG).show();
			}else if(TelNum.getText().toString().length()<lf){
				Toast.makeText(payForm.this, numTel_FieldType+" "+getString(R.string.ALERT_Incorrect), Toast.LENGTH_LONG).show();
			}else if(TelNumSms.isShown()&&(TelNumSms.getText().toString().length()<9)){
				Toast.makeText(payForm.this, getString(R.string.Alert_TelNumSms), Toast.LENGTH_LONG).show();
			}else if(SumFrom.getText().toString().length()<=0){
				Toast.makeText(payForm.this, getString(R.string.Alert_SetSum), Toast.LENGTH_LONG).show();
			}else if(Double.parseDouble(SumTo.getText().toString())<minsum){
				Toast.makeText(payForm.this, getString(R.string.Alert_SumLimitDOWN), Toast.LENGTH_LONG).show();
			}else{
				// For these two ids the account's leading digits choose which one is sent. "92" or
				// "505" to "509" give "509", and anything else gives "474". findProviderByPreffix
				// maps all of these prefixes to "474".
				if((pid.equals("474"))||(pid.equals("509"))){
					String number=TelNum.getText().toString();
					if((number.startsWith("92"))||(number.startsWith("505"))||(number.startsWith("506"))||(number.startsWith("507"))||(number.startsWith("508"))||(number.startsWith("509"))){
						pid="509";
					}else{
						pid="474";
					}
				}
				showDialog(0);
			}	
			
		}
	});
	
	// Runs the same provider and account-length checks as Pay, then requests subscriber info for
	// the account.
	this.CheckBalance.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View view) {
			if(providerName.getText().length()<=0){
				Toast.makeText(payForm.this, getString(R.string.ALERT_ProviderNotDefined), Toast.LENGTH_LONG).show();
			}else if(TelNum.getText().toString().length()<lf){
				Toast.makeText(payForm.this, numTel_FieldType+" "+getString(R.string.ALERT_Incorrect), Toast.LENGTH_LONG).show();
			}else{
				
				XMLRequest r=new XMLRequest(payForm.this);
				new XMLResponse(r.ABONENT_INFO(TelNum.getText().toString(), pid),payForm.this){
					String resultCode="";
					@Override
					public void parsing(String responce) {
						this.dom=this.VeryfyXML(responce);
						if(dom!=null){
							this.root = dom.getDocumentElement();
           	            	Log.v(tag, "Create element");
           	            	Log.v("Parsing", root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue()); 
           	            	NodeList xmlElements=root.getElementsByTagName("info");
           	            	for (int i=0;i<xmlElements.getLength();i++)
           	            	{
           	            		Node payment=xmlElements.item(i);
           	            		NamedNodeMap atr=payment.getAttributes();
           	            		resultCode=atr.getNamedItem("result").getNodeValue();
           	            		userBalance=atr.getNamedItem("balance").getNodeValue();          	            		
           	            	}
           	            	if(resultCode.equals(""))resultCode=root.getElementsByTagName("resultCode").item(0).getFirstChild().getNodeValue();
						}
					}

					@Override
					public void afterParsing() {
						// Result "0" shows the balance in dialog 1; any other code is shown as a
						// toast through resultCodeGetName.
						if(resultCode.equals("0")) showDialog(1);
						else Toast.makeText(payForm.this, resultCodeGetName(resultCode, false), Toast.LENGTH_LONG).show();
					}
					
				}.execute();
				
			}	
			
		}
	});
	
	this.SumFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Each time the amount field gains focus on a precheck provider, a new online check is
			// sent. The second field is included only in double-entry mode, and param2 is always
			// "0" here.
			if(hasFocus){
				if(precheck==1){
					String gblParamTmp="";
					if(doubleentry) gblParamTmp=TelNumSms.getText().toString();
					sendOnlineCheck(pid, TelNum.getText().toString(), gblParamTmp,"0");
				}
			}
			
		}
	});
	
	
	
}

/**
 * Stores param in gblParam, clears the info text and sends ONLINE_CHECK with a new TRN from
 * XMLRequest. The reply decides whether Pay is enabled.
 */
public final void sendOnlineCheck(String prv_id,String account,String param, String param2){
	
	gblParam=param;
	PrechekInfo.setText("");
	final XMLRequest request = new XMLRequest(payForm.this);
	final String TRN= request.getTRN();
	new XMLResponse(request.ONLINE_CHECK(TRN, prv_id, account, param, param2),payForm.this){
		String resultCode="";
		String precheckMessage="";
		String alert="";
		@Override
		public void parsing(String responce) {
			dom=this.VeryfyXML(responce);
			if(dom!=null){
				root = dom.getDocumentElement();
				// The reply must contain a resultCode element. The text of the first message
				// element, if it has one, is used as the info or error text.
				resultCode=root.getElementsByTagName("resultCode").item(0).getFirstChild().getNodeValue();
				String message="";
				NodeList xmlMes=root.getElementsByTagName("message");
       	    	if(xmlMes.getLength()>0){
       	    		Node mesNode=xmlMes.item(0);
       	    		if(mesNode.hasChildNodes())message=mesNode.getFirstChild().getNodeValue();
       	    	}
				// "0" keeps the message as info with each newline expanded to "\n\r". "1" or an
				// empty code, "5", and any other code each have their own fallback text for when
				// no message was read.
				if(resultCode.equals("0")){
					precheckMessage=message.replaceAll("\n", "\n\r");
				}
				else if((resultCode.equals("1"))||(resultCode.equals("")))
				{
					alert=message!=""?message:"В данный момент сервер не доступен";
				}
				else if(resultCode.equals("5"))
				{
					alert=message!=""?message:"Неверный номер счета";
				}else 
				{
					alert=message!=""?message:"Ошибка неизвестна";
				}
			}

		}

		@Override
		public void afterParsing() {
			// On "0" the amount field is shown and Pay enabled, with any message in gray. Any
			// other outcome, including a reply that failed verification and left resultCode empty,
			// disables Pay and shows the alert in red.
			if(resultCode.equals("0")){
				SumFrom.setVisibility(View.VISIBLE);
				if(!precheckMessage.equals("")){
					PrechekInfo.setTextColor(getResources().getColor(R.color.dark_gray));
					PrechekInfo.setText(precheckMessage);
					PrechekInfo.setVisibility(View.VISIBLE);
				}
				Pay.setEnabled(true);
			}
			else {
				Pay.setEnabled(false);
				PrechekInfo.setTextColor(getResources().getColor(R.color.red));
				PrechekInfo.setText(alert);
				PrechekInfo.setVisibility(View.VISIBLE);
			}
			
		}
	}.execute();
}

@Override
protected Dialog onCreateDialog(int i) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
     switch(i){
     case 0:
 		view = (LinearLayout) getLayoutInflater().inflate(R.layout.paymant_info_dialog, null);
 		
 		TextView Operator=(TextView) view.findViewById(R.id.PaymentInfoDialog_Operator);
 		Operator.setText(this.providerName.getText());
 		TextView TelNum=(TextView) view.findViewById(R.id.PaymentInfoDialog_TelNum);
 		TelNum.setText(this.TelNum.getText());
 		TextView FromSum=(TextView) view.findViewById(R.id.PaymentInfoDialog_FromSum);
 		FromSum.setText(this.SumFrom.getText());
 		TextView ToSum=(TextView) view.findViewById(R.id.PaymentInfoDialog_ToPay);
 		ToSum.setText(this.SumTo.getText());
 		TextView Commission=(TextView) view.findViewById(R.id.PaymentInfoDialog_Commis);
 		Commission.setText(this.cms+" %");


         builder.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
         builder.setIcon(R.drawable.info2);
         builder.setView(view);
         // Builds the request from the current fields and sends PAY_v2, using the local timestamp
         // and a new TRN.
         builder.setPositiveButton(R.string.BUTTON_PAY,new DialogInterface.OnClickListener() {
         	public void onClick(DialogInterface dialog, int whichButton) {
         		Calendar now=Calendar.getInstance();
         		final String timeMils=String.valueOf(now.getTimeInMillis());
         		String mo,d,h,mi,s,timeS;
         		int month=now.get(Calendar.MONTH);
         		int day=now.get(Calendar.DAY_OF_MONTH);
         		int hour=now.get(Calendar.HOUR_OF_DAY);
         		int min=now.get(Calendar.MINUTE);
         		int sec=now.get(Calendar.SECOND);
         		// Year without padding; the parts below are appended after it.
         		timeS=""+now.get(Calendar.YEAR);
         		// Calendar.MONTH is zero-based, so one is added and months before October get a
         		// leading zero. Day, hour, minute and second are padded to two digits.
         		if(month<9){
         			mo="0"+(month+1);
         		}
         		else{
         			mo=""+(month+1);
         		}
         		if(day<10){
         			d="0"+day;
         		}
         		else{
         			d=""+day;
         		}
         		if(hour<10){
         			h="0"+hour;
         		}
         		else{
         			h=""+hour;
         		}
         		
         		if(min<10){
         			mi="0"+min;
         		}
         		else{
         			mi=""+min;
         		}
         		
         		if(sec<10){
         			s="0"+sec;
         		}
         		else{
         			s=""+sec;
         		}
         		final XMLRequest request = new XMLRequest(payForm.this);
         		final String TRN= request.getTRN();
         		// fsum and tsum both take the entered gross amount, while sum takes the net amount
         		// from SumTo.
         		final String fsum=SumFrom.getText().toString();
         		String ftype="1";
         		final String tsum=SumFrom.getText().toString();
         		final String sum=SumTo.getText().toString();
         		// Assigns the field, so the combined value also goes into the stored row. Example:
         		// account 12345 with second field 777 becomes "777@12345" for ids 830 to 834, and
         		// "12345;777" for the others.
         		account=TelNum.getText().toString();
         		final String gblParam=TelNumSms.getText().toString();
         		if(doubleentry){
         			if ((pid.equals("830"))||(pid.equals("831"))||(pid.equals("832"))||(pid.equals("833"))||(pid.equals("834"))) {
						account = gblParam+"@"+account;
					}
         			else {
						account=account+";"+gblParam;
					}
         		}
         		
         		final String gblParam2="";
         		// Local timestamp in the form yyyyMMddHHmmss. timeMils keeps the epoch value for the
         		// local record.
         		final String time=timeS+mo+d+h+mi+s;
         		XMLResponse payment = new XMLResponse(request.PAY_v2(null, ftype, fsum, TRN, tsum, sum, pid, account, gblParam2, time),payForm.this){
                	String resultCode;
                	String alert;
					@Override
					public void parsing(String responce) {
						this.dom=this.VeryfyXML(responce);
						if(dom!=null){
							this.root = dom.getDocumentElement();
							// A non-empty code from resultCodeCheck becomes the alert and nothing
							// is stored. Only an empty code leads to reading the payment elements.
							resultCode=this.resultCodeCheck();
	           	            if(!resultCode.equals("")){
	           	            	alert=resultCodeGetName(resultCode, false);
	           	            }else{
	           	            	SQLiteDatabase db;
		           	            DataBase data=new DataBase(payForm.this);
		           	            db=data.getWritableDatabase();
		           	            ContentValues paymentInfo= new ContentValues();
	           	            	Log.v(tag, "Create element");
	           	            	Log.v("Parsing", root.getElementsByTagName("requestNum").item(0).getFirstChild().getNodeValue());
	           	            	// ContentValues is reused for every payment element. A row goes
	           	            	// into PAYMENTS only when an element's code is "90", stamped with
	           	            	// timeMils rather than the formatted time. The last element's code
	           	            	// decides what afterParsing does.
	           	            	NodeList xmlElements=root.getElementsByTagName("payment");
	           	            	for (int i=0;i<xmlElements.getLength();i++)
	           	            	{
	           	            		Node payment=xmlElements.item(i);
	           	            		NamedNodeMap atr=payment.getAttributes();
	           	            		resultCode=atr.getNamedItem("resultCode").getNodeValue();
	           	            		paymentInfo.put("profileID", currentProfileID);
	           	            		paymentInfo.put("status", "1");
	           	            		paymentInfo.put("resultCode", resultCode);
	           	            		paymentInfo.put("trn", TRN);
	           	            		paymentInfo.put("fsum", fsum);
	           	            		paymentInfo.put("tsum", sum);
	           	            		paymentInfo.put("pid", pid);
	           	            		paymentInfo.put("account", account);
	           	            		paymentInfo.put("time",timeMils);
	           	            		
	           	            		if(resultCode.equals("90")){
	           	            			db.insert("PAYMENTS", null, paymentInfo);
	           	            			alert=getString(R.string.Alert_PaymentSend);
	           	            		}else{ 
	           	            			alert=resultCodeGetName(resultCode, false);
	           	            		}
	           	            		Log.v(tag,"1 "+resultCode+" "+TRN+" "+fsum+" "+sum+" "+pid+" "+account+" "+time+" "+timeMils);
	           	            	}
	           	            	db.close();
	           	            }
						}

					}

					@Override
					public void afterParsing() {
						// "90" closes the activity; the toast is shown in either case.
						if("90".equals(resultCode)){
							finish();
						}
						Toast.makeText(payForm.this, alert, Toast.LENGTH_LONG).show();
					}
                	
                }; 
				payment .execute();
				
         		
         	}
         });
         // Cancel only dismisses the dialog; no request is sent.
         builder.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
         	@Override
         	public void onClick(DialogInterface dialog, int which) {

         	}
         });
         return builder.create();
         
     case 1:
    	 // Shows the balance read at creation time; onPrepareDialog replaces it on later showings.
    	 builder = new AlertDialog.Builder(this);
     
	     builder.setTitle(R.string.SUB_MAIN_MENU_LABEL2);
	     builder.setMessage(userBalance);
	     builder.setIcon(R.drawable.info2);
	     builder.setPositiveButton(R.string.BUTTON_OK, null);
	     return builder.create();
     }
    return builder.create();
}



   @Override
protected void onPrepareDialog(int i, Dialog d) {
	   switch(i){
	   case 0:
		TextView Operator=(TextView) view.findViewById(R.id.PaymentInfoDialog_Operator);
		Operator.setText(this.providerName.getText());
		TextView TelNum=(TextView) view.findViewById(R.id.PaymentInfoDialog_TelNum);
		TelNum.setText(this.TelNum.getText());
		TextView FromSum=(TextView) view.findViewById(R.id.PaymentInfoDialog_FromSum);
		FromSum.setText(this.SumFrom.getText());
		TextView ToSum=(TextView) view.findViewById(R.id.PaymentInfoDialog_ToPay);
		ToSum.setText(this.SumTo.getText());
		TextView Commission=(TextView) view.findViewById(R.id.PaymentInfoDialog_Commis);
		Commission.setText(this.cms+" %");
		break;
	   case 1:
		   ((AlertDialog)d).setMessage(userBalance);
	   }
}

/**
 * Maps a two- or three-character account prefix to a pid string. Unmatched text of three or more
 * characters keeps the current pid, and shorter text gives "0". Example: "44" gives "417", "440"
 * gives "438", and "441" keeps "417".
 */
public String findProviderByPreffix(String tmpText){
	String tmpPid="0";
	switch (tmpText) {
	case "97":
	case "41":
	case "60":
	case "01":
	case "02":
	case "00":
	case "07":
	case "55":
	case "88":
	case "90":
		tmpPid="424";
		break;
	case "98": case "918": case "17": case "71": case "75": case "94":
		tmpPid="416";
		break;
	case "78": case "87":
		tmpPid="465";
		break;
	case "43":
		tmpPid="1202";
		break;
	case "40": case "80": case "81": case "03": case "09": case "04": case "08": case "440": case "444": case "05": case "915": case "916": case "917" : case "910": case "911": case "912": case "913": case "914": case "919": case "33":
		tmpPid="438";
		break;
	case "42":
		tmpPid="768";
		break;
	case "77": case "70": case "11": case "93": case "99": case "92": case "509": case "505": case "506": case "507": case "508": case "500": case "501": case "502": case "503": case "504":
		tmpPid="474";
		break;
	case "20": case "30": case "10": case "22":
		tmpPid="460";
		break;
	case "44":
		tmpPid="417";
		break;
	case "47":
		tmpPid="600";
		break;
	case "318": case "338": case "998": case "378": case "328":		
		tmpPid="601";
		break;
	case "48":
		tmpPid="684";
		break;
	case "61":
		tmpPid="810";
		break;
	default:
		if (tmpText.length()>=3) {
			tmpPid=pid;
		}
		else{
			tmpPid="0";
		}
		break;
	}
	return tmpPid;
}

/**
 * Returns true only when CONFIG has a row for pid, copying its values into the fields (the last
 * row wins). When there is no row the earlier values stay in place. The UI setup below runs either
 * way.
 */
public boolean getProviderInfo(String pid){
	boolean result=false;
	Log.v(tag,"pid = "+pid);
	SQLiteDatabase db;
	DataBase data=new DataBase(payForm.this);
	db=data.getReadableDatabase();
	Cursor c= null;
	String providerTable="CONFIG";
	c=db.query(providerTable, null, "pid=?", new String[]{pid}, null, null, null);
	if (c.moveToFirst()) {
	    
       // определяем номера столбцов по имени в выборке
       int pnameColIndex = c.getColumnIndex("pname");
       int cmsColIndex = c.getColumnIndex("cms");
       int cnlColIndex = c.getColumnIndex("cnl");
       int minsumColIndex = c.getColumnIndex("minsum");
       int maxsumColIndex = c.getColumnIndex("maxsum");
       int lfColIndex = c.getColumnIndex("lf");
       int ltColIndex = c.getColumnIndex("lt");
       int fieldColIndex = c.getColumnIndex("field");

       do {
           Log.d("pname = ",""+c.getString(pnameColIndex));
           Log.d("cms = ", ""+c.getDouble(cmsColIndex));
           Log.d("cnl = ", ""+c.getInt(cnlColIndex));
           Log.d("minsum = ", ""+c.getDouble(minsumColIndex));
           Log.d("maxsum = ", ""+c.getDouble(maxsumColIndex)); 
           Log.d("lf = ", ""+c.getInt(lfColIndex));
           Log.d("lt = ", ""+c.getInt(ltColIndex));
           Log.d("field = ", ""+c.getInt(fieldColIndex));
           
           providerName.setText(c.getString(pnameColIndex));
           cms=c.getDouble(cmsColIndex);
           minsum=c.getDouble(minsumColIndex);
           maxsum=c.getDouble(maxsumColIndex);
           lf=c.getInt(lfColIndex);
           lt=c.getInt(ltColIndex);
           field=c.getInt(fieldColIndex);
           
         } while (c.moveToNext());
       result=true;
     } else{
       Log.d("User dataBase = ", "0 rows");
     }
	

// A commission stored for the current profile and this pid replaces the CONFIG value, even when
// CONFIG had no row.
Cursor u = db.query("COMISSION", null, "profileID=? AND pid=?", new String[]{String.valueOf(currentProfileID), pid}, null, null, null) ; 

if (u.moveToFirst()) {
    
    // определяем номера столбцов по имени в выборке
    
    int idColIndex = u.getColumnIndex("commis");
    
    
    do {
        cms=u.getDouble(idColIndex);
      } while (u.moveToNext());
    
    
  }
c.close();
u.close();
db.close();
switch (field) {
case 1:
	numTel_FieldType=getString(R.string.TF_ClientAccNum);
	break;
case 2:
	numTel_FieldType=getString(R.string.TF_Login);
	break;
case 3:
	numTel_FieldType=getString(R.string.TF_CaseNum);
	break;
case 4:
	numTel_FieldType=getString(R.string.TF_2Pay);
	break;
case 5:
	numTel_FieldType=getString(R.string.TF_AccIdNum);
	break;
case 6:
	numTel_FieldType=getString(R.string.TF_AdvNum);
	break;
case 7:
	numTel_FieldType=getString(R.string.TF_PersonalAccNum);
	break;
case 8:
	numTel_FieldType=getString(R.string.TF_ContractNum);
	break;
case 9:
	numTel_FieldType=getString(R.string.TF_CardNum);
	break;
case 10:
	numTel_FieldType=getString(R.string.TF_CarNum);
	break;
default:
	numTel_FieldType=getString(R.string.TF_TelNum);
	break;
}
// Switches the account field to numeric input for the listed ids; other ids keep the layout's
// input type.
switch (Integer.parseInt(pid)) {
case 600:
case 601:
case 602:
case 416:
case 417:
case 418:
case 424:
case 438:
case 465:
case 1200:
case 1202:
case 460:
case 455:
case 1706:
case 1705:
case 1707:
case 1708:
case 1709:
case 768:
case 810:
case 3000:
case 3001:
case 684:
case 750:
case 760:
case 800:
case 3002:
case 3013:
case 3003:
case 3004:
case 3005:
case 3006:
case 3007:
case 3008:
case 3009:
case 3010:
case 3011:
case 3012:
case 3014:
case 3015:
case 474:
case 509:
	TelNum.setInputType(InputType.TYPE_CLASS_NUMBER);
	break;
case 451:
case 452:
case 741:
case 742:
	TelNum.setInputType(InputType.TYPE_CLASS_NUMBER);
	break;
}
// Prefills fixed leading text and places the cursor after it.
switch (Integer.parseInt(pid)) {
case 1701:
case 3050:
case 3055:
	TelNum.setText("992");
	TelNum.setSelection(3);
	break;
case 739:
	TelNum.setText("R");
	TelNum.setSelection(1);
	break;
case 740:
	TelNum.setText("Z");
	TelNum.setSelection(1);
	break;
case 755:
	TelNum.setText("AA");
	TelNum.setSelection(2);
	break;
}
// Sets precheck, doubleentry and the CheckBalance button for the listed ids. Nothing in this
// method sets these flags back, so once set they stay set for the activity.
switch (Integer.parseInt(pid)) {

case 300:
case 1740:
case 1741:
case 1705:
case 1706:
case 1707:
case 1708:
case 1709:
	this.precheck=1;
	break;
case 1725:
case 1720:
case 1730:
	this.precheck=1;
	this.doubleentry=true;
	break;
case 780:
case 830:
case 831:
case 832:
case 833:
case 834:
	this.doubleentry=true;
	break;
case 424:
case 416:
case 417:
case 601:
case 602:
	this.CheckBalance.setVisibility(Button.VISIBLE);
	break;
case 1710:
case 1711:
case 1712:
case 1713:
case 1750:
case 1751:
case 1760:
case 1815:
case 1820:
case 1821:
case 1822:
case 1823:
case 1824:
case 1825:
case 1752:
case 1753:
case 1754:
case 1758:
case 1759:
case 1755:
case 1756:
case 1757:
case 1700:
case 1701:
case 1702:
case 1703:
	this.precheck=1;
	this.doubleentry=true;
	break;
}
// Pay stays disabled until sendOnlineCheck receives result "0".
if(precheck==1){
	Pay.setEnabled(false);
}

if(doubleentry){
	this.FieldTelSmsName.setVisibility(TextView.VISIBLE);
	this.TelNumSms.setVisibility(EditText.VISIBLE);
}

this.FieldName.setText(numTel_FieldType+":");
this.Comission.setText(getString(R.string.TF_Commis)+" "+cms+" %");

if(result){
	int logo=getProviderLogoResouse(pid);
	if(logo!=0){
		operatorLogo.setVisibility(ImageView.VISIBLE);
		operatorLogo.setImageResource(logo);
	}
}

return result;
}

/**
 * Looks up a drawable named "_" plus the pid, for example "_416". It returns 0 when no such
 * drawable exists, and the logo then stays hidden.
 */
private int getProviderLogoResouse(String pid){
	String logoName="_"+pid;
	Log.d(tag,"Searching for resource -> "+logoName);
	int resourceID=getApplicationContext().getResources().getIdentifier(logoName, "drawable", getPackageName());
	Log.d(tag,"Resourse search result -> "+resourceID);
	return resourceID;
}


}

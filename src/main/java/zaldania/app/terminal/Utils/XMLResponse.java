/*
 * Background task that sends one prepared request string, lets a subclass parse the reply off the
 * UI thread, and then calls afterParsing on the UI thread. Subclasses implement parsing, which can
 * call VeryfyXML to fill the shared dom field. They may then use resultCodeCheck and
 * resultCodeGetName to read the reply's result code and turn it into a localized message. A
 * progress dialog is shown before the request unless withoutProgress was set, and is dismissed
 * when the task ends.
 */
package zaldania.app.terminal.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zaldania.app.terminal.R;

public abstract class XMLResponse extends AsyncTask<Void, Void, Void> {
	public Context context;
	public ProgressDialog progressDialog;
	
	/**
	 * Parser objects and the parsed document are public so subclass parsing code can walk dom
	 * directly.
	 */
	public DocumentBuilderFactory factory;
	public DocumentBuilder builder;
	public Document dom;
	public Element root;

	private String request="";
	/**
	 * Holds the raw reply after doInBackground; onPostExecute checks it for null.
	 */
	private String responce="";
	
	public String tag="Parsing";
	
	private boolean withoutProgress=false;
	
	public XMLResponse(String request, Context context)
	{
		super();
		this.context=context;
		this.request=request;
		
		Log.d("--REQUEST: ", request);
	}
	
	public XMLResponse(String request, Context context, Boolean withoutProgress)
	{
		super();
		this.context=context;
		this.request=request;
		
		Log.d("--REQUEST: ", request);
		
		// True suppresses the progress dialog in onPreExecute.
		this.withoutProgress = withoutProgress;
	}
	
	
	
	public abstract void parsing(String responce);
    public abstract void afterParsing();
	
	
	
	
	/**
	 * Parses the reply text into dom and returns it. On any parser or I/O error it returns null
	 * without assigning dom, so dom keeps its earlier value, which starts as null.
	 */
	public Document VeryfyXML(String response)
	{
		
		factory = DocumentBuilderFactory.newInstance();
		
		try
		{
			Log.v("Parsing", "Create Builder");
			builder = factory.newDocumentBuilder();
			
			Log.v("Parsing", "Create dom");
			InputSource iSource = new InputSource();
	        iSource.setCharacterStream(new StringReader(response));
			dom = builder.parse(iSource);
			
		    // Normalizing merges adjacent text nodes, so resultCodeCheck can read the whole code
		    // from the first child node.
		    dom.getDocumentElement().normalize();
		}
		catch (ParserConfigurationException pce)
		{
			pce.printStackTrace();
			return null;
		}	
		catch (SAXException se)
		{
			se.printStackTrace();
			return null;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return null;
		}
		
		return dom;
	}
	
	public String resultCodeCheck()
	{
		// Requires that VeryfyXML has already filled dom and that the reply contains a response
		// element.
		Element el = (Element) dom.getElementsByTagName("response").item(0);
		NodeList list = el.getElementsByTagName("resultCode");
		
		// Returns "" when there is no resultCode element, and null when the element exists but has
		// no child node.
		if(list.item(0)==null) return "";
		list = ((Element)list.item(0)).getChildNodes();
		String responce=null;
		Node resultCode = list.item(0);
		if (resultCode != null) responce = resultCode.getNodeValue();
	
		Log.d("--resultCode: ", String.valueOf(responce));
		
		return responce;
	}
	
	/**
	 * responce must be a decimal integer string; Integer.parseInt throws NumberFormatException for
	 * "" or null, which resultCodeCheck can return.
	 */
	public String resultCodeGetName(String responce, boolean auth)
	{
		String sts="";
		
		switch(Integer.parseInt(responce))
		{
			
		case 0:	
			// Code 0 has two messages: with auth true, "0" yields sts_auth0, otherwise sts_0.
			if(auth) sts=context.getString(R.string.sts_auth0);
			else sts = context.getString(R.string.sts_0);
			break;
			
		case 1:	
			sts = context.getString(R.string.sts_1);
			break;
			
		case 2:	
			sts = context.getString(R.string.sts_2);
			break;
			
		case 4:	
			sts = context.getString(R.string.sts_4);
			break;
			
		case 5:	
			sts = context.getString(R.string.sts_5);
			break;
			
		case 7:	
			sts = context.getString(R.string.sts_7);
			break;
			
		case 8:	
			sts = context.getString(R.string.sts_8);
			break;
			
		case 10:	
			sts = context.getString(R.string.sts_10);
			break;
			
		case 11:	
			sts = context.getString(R.string.sts_11);
			break;
			
		case 12:	
			sts = context.getString(R.string.sts_12);
			break;
			
		case 13:	
			sts = context.getString(R.string.sts_13);
			break;
			
		case 14:	
			sts = context.getString(R.string.sts_14);
			break;
			
		case 50:	
			sts = context.getString(R.string.sts_50);
			break;
			
		case 76:	
			sts = context.getString(R.string.sts_76);
			break;
			
		case 77:	
			sts = context.getString(R.string.sts_77);
			break;
			
		case 84:	
			sts = context.getString(R.string.sts_84);
			break;
			
		case 85:	
			sts = context.getString(R.string.sts_85);
			break;
			
		case 86:	
			sts = context.getString(R.string.sts_86);
			break;
			
		case 87:	
			sts = context.getString(R.string.sts_87);
			break;			
			
		case 90:	
			sts = context.getString(R.string.sts_90);
			break;
			
		case 130:	
			sts = context.getString(R.string.sts_130);
			break;

		case 133:
			sts = context.getString(R.string.sts_133);
			break;
			
		case 150:	
			sts = context.getString(R.string.sts_150);
			break;
			
		case 155:	
			sts = context.getString(R.string.sts_155);
			break;
			
		case 166:	
			sts = context.getString(R.string.sts_166);
			break;	
			
		case 177:	
			sts = context.getString(R.string.sts_177);
			break;	
			
		case 180:	
			sts = context.getString(R.string.sts_180);
			break;
			
		case 181:	
			sts = context.getString(R.string.sts_181);
			break;
			
		case 183:	
			sts = context.getString(R.string.sts_183);
			break;
			
		case 184:	
			sts = context.getString(R.string.sts_184);
			break;
			
		case 185:	
			sts = context.getString(R.string.sts_185);
			break;	
			
		case 186:	
			sts = context.getString(R.string.sts_186);
			break;
			
		case 187:	
			sts = context.getString(R.string.sts_187);
			break;
			
		case 188:	
			sts = context.getString(R.string.sts_188);
			break;
			
		case 193:	
			sts = context.getString(R.string.sts_193);
			break;
			
		case 194:	
			sts = context.getString(R.string.sts_194);
			break;
			
		case 195:	
			sts = context.getString(R.string.sts_195);
			break;
			
		case 210:	
			sts = context.getString(R.string.sts_210);
			break;	
			
		case 211:	
			sts = context.getString(R.string.sts_211);
			break;
			
		case 212:	
			sts = context.getString(R.string.sts_212);
			break;
			
		case 215:	
			sts = context.getString(R.string.sts_215);
			break;
		
		case 220:	
			sts = context.getString(R.string.sts_220);
			break;	
			
		case 240:	
			sts = context.getString(R.string.sts_240);
			break;
			
		case 241:	
			sts = context.getString(R.string.sts_241);
			break;
			
		case 242:	
			sts = context.getString(R.string.sts_242);
			break;	
			
		case 244:	
			sts = context.getString(R.string.sts_244);
			break;	
			
		case 245:	
			sts = context.getString(R.string.sts_245);
			break;
		case 270:
			sts = context.getString(R.string.sts_270);
			break;
			
		case 271:
			sts = context.getString(R.string.sts_271);
			break;
			
		case 280:	
			sts = context.getString(R.string.sts_280);
			break;
			
		case 300:	
			sts = context.getString(R.string.sts_300);
			break;
		
		// Any code without its own case, e.g. 3, maps to sts_unknown.
		default:	sts = context.getString(R.string.sts_unknown);
		}
		
		return sts;
	}

	@Override
	protected void onPreExecute() {
		if(!withoutProgress)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setIcon(R.drawable.info2);
			progressDialog.setTitle(R.string.PROGRESS_Loading);
			progressDialog.setMessage(context.getText(R.string.PROGRESS_PleaseWait));
			progressDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
	
		// Runs on the worker thread; the network call blocks here until ServerConnect returns.
		responce = ServerConnect.connect(request);
		
		// A null or empty reply skips parsing, so dom stays unset and onPostExecute shows the
		// failure toast.
		if(!TextUtils.isEmpty(responce)){
		Log.d("--RESPONSE: ", responce);
		
		parsing(responce);
		
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog is dismissed before the result is handled, so afterParsing runs without it on
		// screen.
		if(progressDialog!=null)
			progressDialog.dismiss();
		
		// An empty or unparsable reply leaves dom null and counts as no reply.
		if(responce==null || dom==null) Toast.makeText(context, R.string.sts_166, Toast.LENGTH_SHORT).show();
		else afterParsing();
		
	}
	
	
	
}

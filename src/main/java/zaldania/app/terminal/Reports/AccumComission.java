/*
 * Screen that shows the accumulated commission and lets the user enroll it. `onCreate` requests
 * the balance. The reply's `ac_com` text goes into `_accum_comission`, and its `isShortMessage`
 * value is saved in the profile's SETTINGS row. The enroll button is enabled only for a non-zero
 * amount. Pressing it asks for confirmation; then `enrollComission` sends the enroll request and
 * shows the amount returned. In both callbacks, `parsing` stores what `afterParsing` later shows.
 */
package zaldania.app.terminal.Reports;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class AccumComission extends BaseActivity
{

	/**
	 * Text of the last `ac_com` read. The starting "" means nothing can be enrolled.
	 */
	public String _accum_comission = "";

	public TextView accumComField;
	public Button enrolComBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setActivityTitle(getString(R.string.MAIN_MENU_LABEL3));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accum_comission);

		accumComField = findViewById(R.id.Balance_AccumCom);

		enrolComBtn = findViewById(R.id.Enroll_Comission);
		// Stays disabled until a reply reports a non-zero amount.
		enrolComBtn.setEnabled(false);
		enrolComBtn.setOnClickListener( view -> {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(R.string.ALERT_EnrollComission));
			alertDialog.setTitle(R.string.ALERT_EnrollComissionTitle);
			alertDialog.setNegativeButton(R.string.BUTTON_NO, null);
			// Only Yes sends the request. No has a null listener, so the dialog just closes.
			alertDialog.setPositiveButton(R.string.BUTTON_YES, (dialog, which) -> enrollComission());
			alertDialog.create();
			alertDialog.show();
		});

		XMLRequest service = new XMLRequest(this);
		XMLResponse response = new XMLResponse(service.GET_BALANCE(), this)
		{
			String resultCode;

			@Override
			public void parsing(String resultXML)
			{
				dom = VeryfyXML(resultXML);
				if (dom != null)
				{
					root = dom.getDocumentElement();
					resultCode = resultCodeCheck();

					if (resultCode.equals("0"))
					{
						Node currentNode;
						NodeList idAccomComNodeList;

						idAccomComNodeList = root.getElementsByTagName("ac_com");
						currentNode = idAccomComNodeList.item(0);
						// `item(0)` gives null on an empty list, but it is dereferenced only after
						// the length check.
						if (idAccomComNodeList.getLength() > 0) _accum_comission = currentNode.getFirstChild().getNodeValue();
						currentNode = root.getElementsByTagName("isShortMessage").item(0);

						SQLiteDatabase dbRead = new DataBase(AccumComission.this).getWritableDatabase();
						ContentValues cvGET_SHORT_MESSAGES = new ContentValues();
						cvGET_SHORT_MESSAGES.put("messages", currentNode.getFirstChild().getNodeValue());
						// The short-message flag from the balance reply is stored in the SETTINGS
						// row of the current profile.
						dbRead.update("SETTINGS", cvGET_SHORT_MESSAGES, "profileID=" + currentProfileID, null);
						Log.v(tag, "isShortMessage " + currentNode.getFirstChild().getNodeValue());
						dbRead.close();
					}
				}
			}

			@Override
			public void afterParsing()
			{
				if (resultCode.equals("0"))
				{
					accumComField.setText(_accum_comission);
					// A reply with resultCode 0 but no ac_com leaves "", and nothing can be enrolled.
					if (_accum_comission.length() > 0 && Double.parseDouble(_accum_comission) != 0) enrolComBtn.setEnabled(true);
					else enrolComBtn.setEnabled(false);
				}
				else
					Toast.makeText(context, resultCodeGetName(resultCode, false), Toast.LENGTH_SHORT).show();
			}
		};
		response.execute();

	}

	/**
	 * Sends the enroll request and parses its reply the same way as the balance reply, but without
	 * touching SETTINGS.
	 */
	private void enrollComission()
	{
		XMLRequest service = new XMLRequest(this);
		XMLResponse response = new XMLResponse(service.COMISSION_DONE(), this) {
			String resultCode;
			@Override
			public void parsing(String resultXML) {
				dom = VeryfyXML(resultXML);
				if(dom != null)
				{
					root = dom.getDocumentElement();
					resultCode = resultCodeCheck();

					if (resultCode.equals("0") ) {

						Node currentNode;
						NodeList idAccomComNodeList;

						idAccomComNodeList = root.getElementsByTagName("ac_com");
						currentNode  = idAccomComNodeList.item(0);
						// When the reply has no `ac_com`, the previous amount is kept, and the
						// button state below follows that old value.
						if ( idAccomComNodeList.getLength() > 0)
							_accum_comission = currentNode.getFirstChild().getNodeValue();

					}
				}
			}

			@Override
			public void afterParsing()
			{
				if( resultCode.equals("0") )
				{
					accumComField.setText(_accum_comission);
					// A value such as "0.00" parses to 0 and disables the button. Any other number
					// keeps it enabled.
					if (Double.parseDouble(_accum_comission) !=0 ) enrolComBtn.setEnabled(true);
					else enrolComBtn.setEnabled(false);
					// The success toast is shown only for result code "0". Other codes show the
					// name from `resultCodeGetName`.
					Toast.makeText(context, getString(R.string.ALERT_EnrollComissionSuccess), Toast.LENGTH_SHORT).show();

				}
				else Toast.makeText(context, resultCodeGetName(resultCode, false), Toast.LENGTH_SHORT).show();
			}
		};
		response.execute();

	}
}

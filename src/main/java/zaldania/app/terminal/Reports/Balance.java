/*
 * Screen that loads the agent's balance on creation and on each swipe refresh. `getBalance` sends
 * the balance request. Its `parsing` callback copies the reply's values into the string fields and
 * saves `isShortMessage` in the profile's SETTINGS row. `afterParsing` shows the values and
 * computes the spendable amount. It also switches between a single overdraft row and the current,
 * temporary and closing-time rows, depending on whether the reply had `tmp`. The lifecycle
 * overrides only log.
 */
package zaldania.app.terminal.Reports;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.DataBase;
import zaldania.app.terminal.Utils.XMLRequest;
import zaldania.app.terminal.Utils.XMLResponse;

public class Balance extends BaseActivity {


	/**
	 * Text values from the reply. Optional tags that are absent keep their earlier value: the
	 * second `overdraft`, `ac_com` and `closing_time`. `reserve` falls back to "0", and `tmp` to
	 * "".
	 */
	public String
		_balance = "- - -",
		_overdraft = "- - -",
		_reserve = "- - -",
		_current_overdraft = "",
		_accumulated_commission = "",
		_temp_overdraft = "",
		_temp_time_overdraft = "";

	TextView
		balanceField,
		overdraftField,
		reserveField,
		canSpendField,
		accumComField,
		overCurrent,
		overCurrentTxt,
		overdraftTxt,
		overTempTxt,
		overTempTimeTxt,
		overTemp,
		overTempTime;

	SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		setActivityTitle(getString(R.string.MAIN_MENU_LABEL4));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		Log.d("Balance", "onCreate: ");

		balanceField = (TextView) findViewById(R.id.Balance_Balance);
		overdraftField = (TextView) findViewById(R.id.Balance_Overdraft);
		reserveField = (TextView) findViewById(R.id.Balance_Reserve);
		canSpendField = (TextView) findViewById(R.id.Balance_CanSpend);
		accumComField = (TextView) findViewById(R.id.Balance_AccumCom);
		overCurrent = (TextView) findViewById(R.id.OverCurrent);
		overTemp = (TextView) findViewById(R.id.OverTemp);
		overTempTime = (TextView) findViewById(R.id.OverTempTime);
		overdraftTxt = (TextView) findViewById(R.id.Balance_OverdraftTxt);
		overCurrentTxt = (TextView) findViewById(R.id.OverCurrentTxt);
		overTempTxt = (TextView) findViewById(R.id.OverTempTxt);
		overTempTimeTxt = (TextView) findViewById(R.id.OverTempTimeTxt);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swBalance);

		// The temporary-overdraft rows stay hidden until a reply contains `tmp`.
		overCurrent.setVisibility(View.GONE);
		overCurrentTxt.setVisibility(View.GONE);
		overTemp.setVisibility(View.GONE);
		overTempTxt.setVisibility(View.GONE);
		overTempTime.setVisibility(View.GONE);
		overTempTimeTxt.setVisibility(View.GONE);

		swipeRefreshLayout.setOnRefreshListener(() -> {

			getBalance(true);

			// `new Handler()` posts to this thread's looper, so the spinner is stopped after 10
			// seconds even if no reply arrives. `afterParsing` stops it sooner when one does.
			new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 10000);
		});

		getBalance(false);


	}

	/**
	 * This and the lifecycle overrides below only call the parent and write a debug log line.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Balance", "onStart: ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Balance", "onPause: ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("Balance", "onStop: ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Balance", "onResume: ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Balance", "onDestroy: ");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Log.d("Balance", "onPostResume: ");
	}

	/**
	 * Builds the balance request. The flag is passed on to `XMLResponse` and is true only for
	 * swipe refreshes.
	 */
	private void getBalance(boolean isSwipeRefreshLayout) {

		XMLRequest service = new XMLRequest(this);
		XMLResponse response = new XMLResponse(service.GET_BALANCE(), this, isSwipeRefreshLayout) {
			String resultCode;

			@Override
			public void parsing(String resultXML) {

				dom = VeryfyXML(resultXML);
				if (dom == null) return;
				root = dom.getDocumentElement();
				resultCode = resultCodeCheck();

				if (resultCode.equals("0")) {

					NodeList balanceNodeList;
					Node currentNode;

					balanceNodeList = root.getElementsByTagName("balance");
					currentNode = balanceNodeList.item(0);
					// `balance` and the first `overdraft` are required. A missing one makes the
					// call on null throw.
					_balance = currentNode.getFirstChild().getNodeValue();

					balanceNodeList = root.getElementsByTagName("overdraft");
					currentNode = balanceNodeList.item(0);
					_overdraft = currentNode.getFirstChild().getNodeValue();

					// With two `overdraft` elements, for example "500" then "120", `_overdraft`
					// becomes "500" and `_current_overdraft` becomes "120".
					if (balanceNodeList.getLength() > 1) {
						currentNode = balanceNodeList.item(1);
						_current_overdraft = currentNode.getFirstChild().getNodeValue();
					}

					balanceNodeList = root.getElementsByTagName("reserve");
					// reserve is optional; without it nothing is reserved.
					if (balanceNodeList.getLength() > 0) {
						currentNode = balanceNodeList.item(0);
						_reserve = currentNode.getFirstChild().getNodeValue();
					} else {
						_reserve = "0";
					}

					balanceNodeList = root.getElementsByTagName("ac_com");
					if (balanceNodeList.getLength() > 0) {
						currentNode = balanceNodeList.item(0);
						_accumulated_commission = currentNode.getFirstChild().getNodeValue();
					}

					// An absent `tmp` resets the text to "", which makes `afterParsing` fall back
					// to the single overdraft row.
					balanceNodeList = root.getElementsByTagName("tmp");
					if (balanceNodeList.getLength() > 0) {
						currentNode = balanceNodeList.item(0);
						_temp_overdraft = currentNode.getFirstChild().getNodeValue();
					} else {
						_temp_overdraft = "";
					}

					balanceNodeList = root.getElementsByTagName("closing_time");
					if (balanceNodeList.getLength() > 0) {
						currentNode = balanceNodeList.item(0);
						_temp_time_overdraft = currentNode.getFirstChild().getNodeValue();
					}

					// `isShortMessage` is required and is saved for the current profile, the same
					// way as on the commission screen.
					currentNode = root.getElementsByTagName("isShortMessage").item(0);
					SQLiteDatabase dbRead = new DataBase(Balance.this).getWritableDatabase();
					ContentValues cvGET_SHORT_MESSAGES = new ContentValues();
					cvGET_SHORT_MESSAGES.put("messages", currentNode.getFirstChild().getNodeValue());
					dbRead.update("SETTINGS", cvGET_SHORT_MESSAGES, "profileID=" + currentProfileID, null);
					Log.v(tag, "isShortMessage " + currentNode.getFirstChild().getNodeValue());
					dbRead.close();
				}
			}

			@Override
			public void afterParsing() {
				// The spinner is cleared before the result code is checked, so it stops on
				// failures too.
				swipeRefreshLayout.setRefreshing(false);

				if (resultCode.equals("0")) {
					balanceField.setText(_balance);
					overdraftField.setText(_overdraft);
					reserveField.setText(_reserve);
					accumComField.setText(_accumulated_commission);

					// Spendable amount is balance minus overdraft minus reserve, rounded away from
					// zero to 2 decimals. For example, 100 − 20 − 5.123 = 74.877 gives 74.88. The
					// decimal texts are subtracted exactly, so no binary noise reaches the rounding.
					double canSpend = new BigDecimal(_balance).subtract(new BigDecimal(_overdraft)).subtract(new BigDecimal(_reserve))
						.setScale(2, RoundingMode.UP).doubleValue();

					// Concatenation uses `Double`'s own text form, so 74.88 shows as "74.88", but
					// 75.00 shows as "75.0" and 74.90 as "74.9".
					canSpendField.setText(canSpend + "");

					// An empty temporary overdraft shows only the plain overdraft row. Otherwise
					// that row is hidden and the current, temporary and closing-time rows are
					// filled and shown.
					if (_temp_overdraft.equals("")) {
						overCurrent.setVisibility(View.GONE);
						overCurrentTxt.setVisibility(View.GONE);
						overTemp.setVisibility(View.GONE);
						overTempTxt.setVisibility(View.GONE);
						overTempTime.setVisibility(View.GONE);
						overTempTimeTxt.setVisibility(View.GONE);
						overdraftTxt.setVisibility(View.VISIBLE);
						overdraftField.setVisibility(View.VISIBLE);
					} else {
						overdraftTxt.setVisibility(View.GONE);
						overdraftField.setVisibility(View.GONE);

						overCurrent.setVisibility(View.VISIBLE);
						overCurrentTxt.setVisibility(View.VISIBLE);
						overTemp.setVisibility(View.VISIBLE);
						overTempTxt.setVisibility(View.VISIBLE);
						overTempTime.setVisibility(View.VISIBLE);
						overTempTimeTxt.setVisibility(View.VISIBLE);

						overCurrent.setText(_current_overdraft);
						overTemp.setText(_temp_overdraft);
						overTempTime.setText(_temp_time_overdraft);
					}
				} else {
					// For non-zero codes the fields keep their previous text, and only a toast
					// with the code's name appears.
					Toast.makeText(context, resultCodeGetName(resultCode, false), Toast.LENGTH_SHORT).show();
				}

			}

		};

		response.execute();

	}



}

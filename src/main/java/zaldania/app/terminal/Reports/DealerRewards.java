/*
 * Shows the dealer's commission, reward and their sum for the current and the previous calendar
 * month. getData runs on creation and on each swipe-to-refresh. It sends a DEALER_REWARDS request
 * carrying the current profile id through a Connection. The getResults callback scans the returned
 * rewards list and fills one of two groups of text views by matching each entry's year and month.
 * convertDate turns an entry's date into the year followed by a localized month name.
 */
package zaldania.app.terminal.Reports;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import zaldania.app.terminal.BaseActivity;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.Connection.Connection;
import zaldania.app.terminal.Utils.Connection.XMLRequest;

public class DealerRewards extends BaseActivity {
    
    /**
     * Two groups of four views, one group per month. A group with no matching reward keeps its
     * previous text.
     */
    TextView curMonthCommission, curMonthReward, curMonthDate, curMonthTotal,
            previousMonthCommission, previousMonthReward, previousMonthDate, previousMonthTotal;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setActivityTitle(getString(R.string.REPORT_MENU_MyIncome));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dealer_reward);
        
        curMonthCommission = (TextView) findViewById(R.id.DealerRewards_CurMonth_Commission);
        curMonthReward = (TextView) findViewById(R.id.DealerRewards_CurMonth_Reward);
        curMonthDate = (TextView) findViewById(R.id.DealerRewards_CurMonth_Date);
        curMonthTotal = (TextView) findViewById(R.id.DealerRewards_CurMonth_Total);

        previousMonthCommission = (TextView) findViewById(R.id.DealerRewards_PreviousMonth_Commission);
        previousMonthReward = (TextView) findViewById(R.id.DealerRewards_PreviousMonth_Reward);
        previousMonthDate = (TextView) findViewById(R.id.DealerRewards_PreviousMonth_Date);
        previousMonthTotal = (TextView) findViewById(R.id.DealerRewards_PreviousMonth_Total);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swDealerReward);

        // The 10000 ms timer is a fallback, because getResults stops the spinner only when a
        // non-null map arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getData(true);

            Handler handler = new Handler();
            handler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 10000);
        });

        // The first load is not silent, while refreshes are.
        getData(false);
    }

    private void getData(boolean silent){

        XMLRequest xmlReq = new XMLRequest(this);

        Map<String, Object> params = new HashMap<>();
        // currentProfileID comes from BaseActivity and is sent as the profileId parameter.
        params.put("profileId", currentProfileID);

        new Connection(this, silent){
            @SuppressWarnings("unchecked")
            @Override
            public void getResults(Map<String, Object> map) {

                // A null map leaves every view unchanged, and the spinner then stops only through
                // the timer.
                if(map != null) {
                    swipeRefreshLayout.setRefreshing(false);

                    // Expects rewards to be a list of maps whose date, com and rew values are
                    // strings. The casts fail otherwise.
                    ArrayList<Map<String, Object>> rewards = (ArrayList<Map<String, Object>>) map.get("rewards");

                    Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                    // Month here is 1-based after the +1, so January wraps the previous month to
                    // 12 of the year before.
                    int previousMonth = currentMonth - 1;
                    int previousYear = currentMonth == 1 ? currentYear - 1 : currentYear;

                    if(currentMonth == 1)
                        previousMonth = 12;

                    int year, month;
                    for (Map<String, Object> reward : rewards) {
                        // The year comes from characters 0 to 3 and the month from characters 5
                        // and 6, so the month must have two digits. For example, "03" there gives
                        // 3.
                        year = Integer.parseInt(((String) reward.get("date")).substring(0, 4));
                        month = Integer.parseInt(((String) reward.get("date")).substring(5, 7));

                        // Entries for any other month are skipped. If several entries match the
                        // same month, the last one wins because each overwrites the views.
                        if(year == currentYear && month == currentMonth ){
                            // Commission and reward are shown exactly as received. Only the total
                            // is rounded.
                            curMonthCommission.setText((CharSequence) reward.get("com"));
                            curMonthReward.setText((CharSequence) reward.get("rew"));
                            curMonthDate.setText(convertDate((String) reward.get("date")));

                            try {
                                double value = Double.parseDouble((String) reward.get("com"))
                                        + Double.parseDouble((String) reward.get("rew"));

                                // Rounds to 4 places to trim double noise; for example, com "1.5"
                                // and rew "2.25" give 3.75. Parse errors are swallowed, and the
                                // total field then keeps its old text.
                                value = new BigDecimal(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
                                curMonthTotal.setText(value + "");
                            } catch (Exception e){}
                        }else if (year == previousYear && month == previousMonth ){
                            previousMonthCommission.setText((CharSequence) reward.get("com"));
                            previousMonthReward.setText((CharSequence) reward.get("rew"));
                            previousMonthDate.setText(convertDate((String) reward.get("date")));

                            // Uses the same rounding and the same silent handling of parse
                            // failures as the current-month branch.
                            try {
                                double value = Double.parseDouble((String) reward.get("com"))
                                        + Double.parseDouble((String) reward.get("rew"));

                                value = new BigDecimal(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
                                previousMonthTotal.setText(value + "");
                            } catch (Exception e){}
                        }
                    }
                }
            }
        }.execute(xmlReq.getRrquestItemByTypeWithParams(XMLRequest.TPRequestTypeDEALER_REWARDS, params));
    }

    /**
     * Expects yyyy-MM at the start of the string. A month outside 1 to 12 gives an empty name, so
     * the result is the year followed by a single space.
     */
    private String convertDate(String dateStr){

        int year = Integer.parseInt(dateStr.substring(0, 4));
        String month;
        switch (Integer.parseInt(dateStr.substring(5, 7))) {
            case 1:
                month = getString(R.string.month_1);
                break;
            case 2:
                month = getString(R.string.month_2);
                break;
            case 3:
                month = getString(R.string.month_3);
                break;
            case 4:
                month = getString(R.string.month_4);
                break;
            case 5:
                month = getString(R.string.month_5);
                break;
            case 6:
                month = getString(R.string.month_6);
                break;
            case 7:
                month = getString(R.string.month_7);
                break;
            case 8:
                month = getString(R.string.month_8);
                break;
            case 9:
                month = getString(R.string.month_9);
                break;
            case 10:
                month = getString(R.string.month_10);
                break;
            case 11:
                month = getString(R.string.month_11);
                break;
            case 12:
                month = getString(R.string.month_12);
                break;
            default:
                month = "";
        }

        return year + " " + month;
    }
}

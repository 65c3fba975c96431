/*
 * Runs one XML request to the server on a background thread and hands the parsed result map to a
 * subclass. onPreExecute shows a progress dialog unless the task is marked background.
 * doInBackground sends the request through ServerConnect and picks a parser by the item's request
 * type. onPostExecute then either calls getResults or, when no map came back, shows a failure
 * toast. The dialog field links these steps: it is created before the request and dismissed after
 * results are delivered.
 */
package zaldania.app.terminal.Utils.Connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;

import zaldania.app.terminal.Parsers.DEALER_REWARDS_Parser;
import zaldania.app.terminal.Parsers.GET_CONFIG_Parser;
import zaldania.app.terminal.Parsers.PingParser;
import zaldania.app.terminal.R;
import zaldania.app.terminal.Utils.ServerConnect;

public abstract class Connection extends AsyncTask<XMLRequest.XMLRequestItem, String, Map<String, Object>> {

    public Context context;
    /**
     * When true, no progress dialog is created and a failed request shows no toast.
     */
    private boolean background = false;

    public ProgressDialog progressDialog = null;

    public Connection(Context context, boolean background) {
        this.context = context;
        this.background = background;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!background) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIcon(R.drawable.info2);
            progressDialog.setTitle(R.string.PROGRESS_Loading);
            progressDialog.setMessage(context.getText(R.string.PROGRESS_PleaseWait));
            progressDialog.show();
        }
    }

    @Override
    protected Map<String, Object> doInBackground(XMLRequest.XMLRequestItem... xmlrequests) {

        // Only the first item is used; any further items passed to execute are ignored.
        XMLRequest.XMLRequestItem requestItem = xmlrequests[0];

        String responseString = ServerConnect.connect(requestItem.getRequestString());

        if (responseString != null) {

            if (responseString != "") {

                requestItem.setResponseString(responseString);
            }
            // Only PING, GET_CONFIG_2 and DEALER_REWARDS have parsers here; every other type falls
            // through to a null result.
            int type = requestItem.getRequestType();
            switch (type) {
                case XMLRequest.TPRequestTypePING:
                    PingParser pp = new PingParser(context);
                    return pp.parse(responseString);
                case XMLRequest.TPRequestTypeGET_CONFIG_2:
                    GET_CONFIG_Parser cp = new GET_CONFIG_Parser(context, requestItem.getResponseString(),
                            requestItem.getRequestFromProfile());
                    return cp.getResultParams();
                case XMLRequest.TPRequestTypeDEALER_REWARDS:
                    DEALER_REWARDS_Parser dp = new DEALER_REWARDS_Parser(context, requestItem.getResponseString(),
                            requestItem.getRequestFromProfile());
                    return dp.getResultParams();

                default:
                    break;
            }

        }

        // A null response from ServerConnect, or an unhandled type, reaches this line and is
        // treated as a failure in onPostExecute.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (progressDialog != null) {
            progressDialog.setMessage(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        // Subclasses never see a null map; getResults runs only when a parser returned one.
        if (result == null) {
            if (!background)
                Toast.makeText(context, R.string.sts_166, Toast.LENGTH_SHORT).show();
        } else {
            getResults(result);
        }
        // The dialog is dismissed after getResults, so it stays visible while the subclass handles
        // the results.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public abstract void getResults(Map<String, Object> resultsMap);

}

/*
 * Sends an XML request to the first reachable gateway and returns the response body as text.
 * connect probes each address in TerminalConstans.URLS in order with checkConnection, which counts
 * only an HTTP 200 reply as reachable. It then posts the request as a UTF-8 body through the
 * Apache HttpClient and reads the reply line by line. It returns null when no address answers or
 * when the post fails, so callers have to handle null.
 */
package zaldania.app.terminal.Utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ServerConnect {

    public static String connect(String XMLrequest) {
        String urlLink = null;

        // The first address that answers 200 is used, and later addresses are not probed.
        for (String link : TerminalConstans.URLS) {
            if (checkConnection(link)) {
                urlLink = link;
                break;
            }

        }

        // isEmpty also covers null, which urlLink keeps when no probe succeeded.
        if (TextUtils.isEmpty(urlLink)) {
            if (TerminalConstans.Log_ServerConnect) Log.v("Connection check", "No Connection");
            return null;
        }
        if (TerminalConstans.Log_ServerConnect) Log.v("Connection", "Start HttpClient");

        String responce = "";
        // Both the connect and the read wait are capped at 30 000 ms. A server that stays silent
        // makes execute throw, which ends in the null return below.
        int REQUEST_TIMEOUT = 30 * 1000;//30 sec
        int SO_TIMEOUT = 30 * 1000;//30 sec
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        if (TerminalConstans.Log_ServerConnect) Log.v("Connection", "Start HttpPost");
        if (TerminalConstans.Log_ServerConnect) Log.v("Connection", urlLink);
        HttpPost poster = new HttpPost(urlLink);
        try {
            if (TerminalConstans.Log_ServerConnect) Log.v("Request", XMLrequest);

            // Setting request to Http post

            poster.setEntity(new StringEntity(XMLrequest, "UTF-8"));
            // Sending post, get responce
            if (TerminalConstans.Log_ServerConnect) Log.v("Connection", "Start HttpResponse");
            HttpResponse response = httpClient.execute(poster);

            // Get ready responce
            if (TerminalConstans.Log_ServerConnect) Log.v("Connection", "Start BufferedReader");
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));


            String line;
            // Each line gets a newline appended, so a nonempty result ends with one. An empty body
            // returns the empty string rather than null.
            while ((line = reader.readLine()) != null) {
                responce += line + "\n";
                if (TerminalConstans.Log_ServerConnect) Log.v("Responce", line);
            }


            return responce;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends a plain GET with a 10 000 ms connect timeout. Any throwable, including a timeout,
     * counts as unreachable.
     */
    private static boolean checkConnection(String URLLink) {
        Log.v("Connection check", URLLink);
        int responseCode = 0;
        HttpURLConnection urlc;
        try {
            urlc = (HttpURLConnection) new URL(URLLink).openConnection();
            urlc.setRequestProperty("User-Agent", "Android Application");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(10000);
            urlc.connect();
            responseCode = urlc.getResponseCode();
            Log.v("Connection check", "code -> " + responseCode);
            return (responseCode == HttpURLConnection.HTTP_OK);
        } catch (Throwable ignored) {
        }
        return false;
    }
}

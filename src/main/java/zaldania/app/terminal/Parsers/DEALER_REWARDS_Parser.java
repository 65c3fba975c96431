/*
 * Turns an XML reply into a map whose "rewards" key holds a list with one map per reward element.
 * Each map carries the date, com and rew attribute strings. The constructor parses at once, so
 * getResultParams can be read as soon as the object exists.
 */
package zaldania.app.terminal.Parsers;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a dealer rewards response: one reward element per month, with its date, commission and
 * reward. All work happens in the constructor, like GET_CONFIG_Parser.
 */
public class DEALER_REWARDS_Parser {

    private String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Null until a parse finishes. If the reader throws, it stays null, so callers must check it
     * before use.
     */
    private Map<String, Object> resultParams = null;

    public DEALER_REWARDS_Parser(Context context, String xml, String profId) {
        parse(xml);
    }

    private void parse(String xml) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            ArrayList<Map<String, Object>> rewards = new ArrayList<>();
            int eventType;
            // Pulls events until the end of the document. Only start tags named reward are read,
            // so other elements, their nesting and all text content are passed over.
            while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("reward")) {
                    Map<String, Object> reward = new HashMap<>();
                    // An absent attribute gives a null value in the map, because getAttributeValue
                    // returns null for it.
                    reward.put("date", xpp.getAttributeValue(null, "date"));
                    reward.put("com", xpp.getAttributeValue(null, "com"));
                    reward.put("rew", xpp.getAttributeValue(null, "rew"));
                    rewards.add(reward);
                }
            }
            // Set only after the whole document is read, so a malformed reply that throws midway
            // leaves no partial list. A reply with no reward elements yields an empty list.
            resultParams = new HashMap<>();
            resultParams.put("rewards", rewards);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error " + e.getMessage());
        }
    }

    public Map<String, Object> getResultParams() {
        return resultParams;
    }
}

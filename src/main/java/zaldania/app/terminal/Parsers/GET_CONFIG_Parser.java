/*
 * Parses a provider configuration reply and stores it as this profile's rows in the CONFIG table.
 * The constructor runs `parse` at once, so `context` and `profileId` must be set before it.
 * `parse` walks the XML with a pull parser and turns the attributes of each `prv` element into a
 * map. It also adds a derived `field` code from `getFieldTypeByPid`. When a `providers` list was
 * seen, `saveConfigData` deletes the profile's old rows and inserts the new ones.
 */
package zaldania.app.terminal.Parsers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import zaldania.app.terminal.Utils.DataBase;

public class GET_CONFIG_Parser
{

    private String LOG_TAG = this.getClass().getSimpleName();

    private Context context;
    private String profileId = null;
    /**
     * Starts null. `parse` sets it to an empty map before reading, and `getResultParams` creates
     * one if `parse` never got that far, so callers never receive null.
     */
    private Map<String, Object> resultParams = null;


    /**
     * All parsing and the database write finish inside the constructor, so the rows are already
     * replaced when the object is returned.
     */
    public GET_CONFIG_Parser(Context context, String xml, String profId) {
        this.context = context;
        profileId = profId;

        parse(xml);
    }

    /**
     * `prv` maps go into the list made at the most recent `providers` start tag. A second
     * `providers` tag starts a fresh list, and only that list is saved.
     */
    private void parse(String xml){
        HashMap<String, String> mapTag;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, `getName` returns the local name, so prefixed tags
            // still match "providers" and "prv".
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader ( xml ) );
            int eventType;

            resultParams = new HashMap<>();
            ArrayList<HashMap<String, String>> providers = null;

            // The loop reads the current event first and advances only at the bottom, so every
            // event, including the first, is checked once before `next`.
            while ((eventType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    if (xpp.getName().equals("providers"))
                    {
                        providers = new ArrayList<>();
                    }
                    if (xpp.getName().equals("prv"))
                    {
                        mapTag = new HashMap<String, String>();
                        // Every attribute is copied as given. Extra attributes ride along in the
                        // map, but only the columns named in `saveConfigData` reach the table.
                        for (int i = 0 ; i < xpp.getAttributeCount(); i++){
                            mapTag.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                        }

                        // A missing or non-numeric `pid` makes `parseInt` throw
                        // `NumberFormatException`. Neither catch below handles it, so it leaves
                        // the constructor.
                        int pid = Integer.parseInt(xpp.getAttributeValue(null, "pid"));
                        // `field` is put after the attributes, so it replaces any attribute that
                        // is itself named `field`.
                        mapTag.put("field", getFieldTypeByPid(pid));

                        providers.add(mapTag);
                    }

                }

                xpp.next();


            }

            // Saving only happens after the whole document has been read, so a parse error or a
            // reply without a providers tag leaves the old rows in place.
            if (providers != null) saveConfigData(providers, profileId);

        } catch (  XmlPullParserException e) {
            // On a parse or read error, only the stack trace is printed. No rows are changed,
            // because saving comes after the loop.
            e.printStackTrace();
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Object> getResultParams() {
        if (resultParams == null) resultParams = new HashMap<String, Object>();
        return resultParams;
    }

    /**
     * Replaces the profile's provider rows. Rows with `pid` 0 or below survive the delete, and
     * `profileID` is joined straight into the where-clause text.
     */
    private void saveConfigData (ArrayList<HashMap<String,String>> providers, String profileID) {
        SQLiteDatabase db;
        ContentValues cv;

        db = new DataBase(context).getWritableDatabase();
        db.delete ("CONFIG", "pid>0 AND profileID="+profileID, null);

        // One ContentValues is reused for all providers. Every key is put again on each pass, so
        // no value carries over from the previous provider. A missing attribute is stored as null.
        cv = new ContentValues();
        for (HashMap<String,String> map : providers)
        {
            cv.put("profileID", profileID);
            cv.put("pid", map.get("pid"));
            cv.put("pname", map.get("pname"));
            cv.put("tid", map.get("tid"));
            cv.put("cms", map.get("cms"));
            cv.put("cnl", map.get("cnl"));
            cv.put("minsum", map.get("minsum"));
            cv.put("maxsum", map.get("maxsum"));
            cv.put("sorting", map.get("sorting"));
            cv.put("lf", map.get("lf"));
            cv.put("lt", map.get("lt"));
            cv.put("field", map.get("field"));
            // `currency` is written as 0 for every provider, whatever the reply holds.
            cv.put("currency", 0);

            // A provider with `pid` "509" is read and mapped but never inserted. `map.get("pid")`
            // is non-null here because `parseInt` already succeeded on it.
            if (!map.get("pid").equals("509")) db.insert("CONFIG", null, cv);
        }
        db.close();
    }

    // функиция возвращает значения полей для типов.
    private String getFieldTypeByPid ( int pid )
    {
        // Any `pid` not listed below keeps this default. For example, `pid` 999 gives "5", 760
        // gives "6", 3003 gives "8" and 416 gives "0".
        int field_id = 5;
        switch (pid)
        {
            case 300:
            case 742:
            case 750:
            case 755:
            case 774:
                field_id = 5;
                break;

            case 760:
                field_id = 6;
                break;

            // These two `pid`s give 0, the same code as the larger group below.
            case 451:
            case 452:
                field_id = 0;
                break;
            case 416:
            case 417:
            case 424:
            case 438:
            case 455:
            case 460:
            case 465:
            case 474:
            case 509:
            case 600:
            case 601:
            case 602:
            case 684:
            case 768:
            case 775:
            case 810:
            case 1202:
            case 1705:
            case 1706:
            case 1707:
            case 1708:
            case 1709:
            case 3000:
            case 3001:
            case 3002:
            case 3004:
            case 3005:
            case 3006:
            case 3007:
            case 3008:
            case 3010:
            case 3011:
            case 3012:
            case 4000:
            case 4001: {
                field_id = 0;
            } break;

            case 1703:
            case 3003: {
                field_id = 8;
            } break;

            case 741: {
                field_id = 4;
            } break;

            case 739:
            case 740:
            case 1701:
            case 3013:
            case 3014: {
                field_id = 3;
            } break;

            case 770:
            case 771:
            case 1201:
            case 3016:
            case 3017:
            {
                field_id = 2;
            } break;

            case 800:
            case 3015: {
                field_id = 7;
            } break;

            case 1700:
            case 1720:
            case 1725:
            case 1730:
            case 3009: {
                field_id = 9;
            } break;

            case 418:
            case 1200:
            case 1702:
            case 1750:
            case 1751:
            case 1752:
            case 1753:
            case 1754:
            case 1755:
            case 1756:
            case 1757:
            case 1758:
            case 1759:
            case 1760:
                field_id = 1;
                break;

            case 830:
            case 831:
            case 832:
            case 833:
            case 834:
                field_id = 10;
                break;
        }

        // Returned as text so it can sit in the `String` map beside the attributes.
        return String.valueOf(field_id);
    }
}

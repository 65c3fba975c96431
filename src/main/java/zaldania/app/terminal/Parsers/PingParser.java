/*
 * Reads a ping reply with a DOM parser and collects its messages, balance and configuration hash
 * into a map. Each message id is checked against the PING table; ids already there are skipped,
 * and new ones are recorded there. The new hash replaces the one kept in default shared
 * preferences, and the previous value is returned as `oldHash` so callers can tell whether the
 * configuration changed. Any exception makes `parse` return null.
 */
package zaldania.app.terminal.Parsers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import zaldania.app.terminal.Utils.DataBase;

public class PingParser {

    private final String tag = "Ping Parser";
    private Context context;

    public PingParser(Context context) {
        this.context = context;
    }

    /**
     * Returns `messages` (a list of "id - text"), `balance`, `newHash` and `oldHash`. Ids written
     * to PING before a later step fails stay recorded even though null is returned.
     */
    public Map<String, Object> parse( String responce){

        Map<String, Object> result = new HashMap<>();
        ArrayList<String> messagesList = new ArrayList<>();

        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        Document doc = null;

        try {
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responce));
            doc = db.parse(is);
            // `normalize` merges adjacent text nodes, so each `getFirstChild().getNodeValue()`
            // below reads the whole text of an element.
            doc.getDocumentElement().normalize();

            if ( doc != null){
                Element root = doc.getDocumentElement();
                // `resultCode` is only logged. A non-zero code does not stop the messages, balance
                // or hash from being read.
                String resultCode = root.getElementsByTagName("resultCode").item(0).getFirstChild().getNodeValue();
                Log.v("Parsing", "Result Code = "+ resultCode);
                // `getElementsByTagName` searches all descendants in document order, so `m`
                // elements at any depth are picked up.
                NodeList messages = root.getElementsByTagName("m");
                for ( int i = 0;  i < messages.getLength();  i ++)
                {
                    // The id comes from the m element's attribute and the text from its first child.
                    Node message = messages.item(i);
                    String messageID = message.getAttributes().getNamedItem("id").getNodeValue();
                    String messageText = message.getFirstChild().getNodeValue();
                    // If id "17" is already in PING, it is skipped. On first sight it is stored
                    // and "17 - text" is added.
                    if (!checkAddMessageIDToDB(messageID)) {
                        messagesList.add(messageID + " - " + messageText);
                    }
                }
                result.put("messages", messagesList);

                // Only the first `b` is read. If it is missing, the call on null throws, and the
                // catch returns null.
                String balance = root.getElementsByTagName("b").item(0).getFirstChild().getNodeValue();
                result.put("balance", balance);

                String hash = root.getElementsByTagName("h").item(0).getFirstChild().getNodeValue();
                result.put("newHash", hash);
                // The hash is stored even when the caller later ignores the result, so a second
                // `parse` of the same reply gives equal `oldHash` and `newHash`.
                result.put("oldHash", checkConfigHash(hash));
            }

        } catch (Exception e)
        {
            Log.e("Ping Parser", "Error " + e.getMessage());
            return null;
        }

        return result;
    }


    // если нет в БД то добавляем
    // проверяет если в БД пакет с таким id если нет то добавляет и возвращает false, флаг получения пакета
    private boolean checkAddMessageIDToDB(String id)
    {
        // Returns true if the id is already stored. Otherwise it inserts the id with the current
        // time and returns false. A new connection is opened and closed for each message.
        SQLiteDatabase db = new DataBase(context).getWritableDatabase();
        Cursor cr = db.query("PING", null, "id=?", new String[]{id}, null, null, null);
        int result = cr.getCount();
        if ( result <= 0)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("time", System.currentTimeMillis());
            // `insertOrThrow` raises `SQLException` on failure, which reaches the catch in `parse`
            // and turns the whole result into null.
            db.insertOrThrow("PING", null, cv);
        }
        cr.close();
        db.close();
        return (result>0);
    }

    // проверяет получаемый хеш настроек с тем что получен в предыдущий раз.
    // возвращает старый хеш для дальнейшей проверки и меняет свой на новый
    private String checkConfigHash ( String newHash)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Before any hash has been stored, a fixed default is returned as the old hash.
        String oldHash = pref.getString("hash", "12qwe1");
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("hash", newHash);
        // `commit` writes synchronously, so the next `parse` already sees the new hash.
        ed.commit();
        return oldHash;
    }

}

/*
 * Builds the XML request bodies that the terminal sends to its server, as plain strings, with one
 * public method per request type named in requestNum. Most builders share a header: the app
 * version from getVersionName, the terminal number, login and password from Profiles, and the
 * instance's clientType and serial values. Free-text values such as accounts and extra parameters
 * pass through escapeXml, and all other values are inserted exactly as given. Some builders also
 * store their result in the Request field; those that append in a loop assign the header first, so
 * each call returns only its own document.
 */
package zaldania.app.terminal.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Random;

public class XMLRequest {
    /**
     * Used only to look up the app's version name, which every request embeds.
     */
    private Context context;

    /**
     * Holds the last document built by a method that assigns it. PING, ONLINE_CHECK and the report
     * builders return without touching it, so after such a call it still holds an older request.
     * PAY, PAY_v2, PAY_refrash and DONE_SHORT_MESSAGE grow it with +=, which is only correct
     * because each of them first assigns the header.
     */
    private String Request = "";

    /**
     * Sent as the clientType element. Neither this field nor uuid has a setter, so both stay fixed
     * for the instance's lifetime.
     */
    private String clientType = "ANDROID";
    /**
     * Sent as the serial element in every request that includes one; ONLINE_CHECK omits it.
     */
    private String uuid = "123456789";

    /**
     * The context is kept, and getVersionName runs on every build, so each request repeats the
     * package lookup.
     */
    public XMLRequest(Context context) {
        this.context = context;
    }

    /**
     * Static, so other code can read the version without an XMLRequest instance; a failed lookup
     * is logged and reported as "unknown" instead of throwing.
     */
    public static String getVersionName(Context context) {
        String result = null;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The log tag is the simple class name of whatever context was passed, not of this
            // class.
            Log.e(context.getClass().getSimpleName(), "Could not get version from manifest.");
        }
        // The null check covers both the caught exception and a package whose versionName is
        // unset.
        return result == null ? "unknown" : result;
    }

    /**
     * Maps each of the five characters with predefined XML entities to its entity and copies every
     * other character unchanged. Each character is handled once, so input is escaped exactly one
     * level: "A&B's" becomes "A&amp;B&apos;s", and "&lt;" becomes "&amp;lt;". A null input returns
     * null, which string concatenation then writes as the text "null".
     */
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        // The capacity is only a starting size; the builder grows when entities lengthen the text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Escaping the apostrophe matters because the payment and info attributes are
                // wrapped in single quotes.
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A new Random is seeded on each call. The digit string is followed by fourteen zeros and cut
     * to 15 characters. Since the number has at least one character, the result is always long
     * enough and substring never throws. For 123 the result is "123000000000000"; a 19-digit value
     * keeps only its first 15 digits.
     */
    public String getTRN(){
        Random r= new Random();
        // Zeros pad a number of fewer than 15 digits.
        return (Long.toString(Math.abs(r.nextLong())) + "00000000000000").substring(0, 15);
    }

    /**
     * Returns the document without storing it in Request.
     */
    public String PING() {
        return
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "<requestNum>PING</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<serial>" + uuid + "</serial>\n" +
                        "</request>\n";
    }

    /**
     * When createTerminal is true, the credentials come from the arguments rather than Profiles,
     * so a terminal can fetch its configuration before any profile values are used; the password
     * argument is inserted unchanged. Both branches store the result in Request.
     */
    public String GET_CONFIG_2(boolean createTerminal, String terminalNumber, String loginToTerminal, String passwordMD5) {
        if (createTerminal)
           return Request =
                        "<?xml version='1.0' encoding='utf-8'?>\n" +
                                "<request>\n" +
                                "<version>" + getVersionName(context) + "</version>\n" +
                                "<requestNum>GET_CONFIG_2</requestNum>\n" +
                                "<terminalNum>" + terminalNumber + "</terminalNum>\n" +
                                "<login>" + loginToTerminal + "</login>\n" +
                                "<password>" + passwordMD5 + "</password>\n" +
                                "<clientType>" + clientType + "</clientType>\n" +
                                "<serial>" + uuid + "</serial>\n" +
                                "</request>\n";
        else
            return Request =
                        "<?xml version='1.0' encoding='utf-8'?>\n" +
                                "<request>\n" +
                                "<version>" + getVersionName(context) + "</version>\n" +
                                "<requestNum>GET_CONFIG_2</requestNum>\n" +
                                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                                "<login>" + Profiles.login + "</login>\n" +
                                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                                "<clientType>" + clientType + "</clientType>\n" +
                                "<serial>" + uuid + "</serial>\n" +
                                "</request>\n";
    }

    /**
     * Header-only request that carries no body elements.
     */
    public String GET_BALANCE() {
       return Request =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "<requestNum>GET_BALANCE</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<serial>" + uuid + "</serial>\n" +
                        "</request>\n";
    }

    /**
     * Header-only request like GET_BALANCE, differing only in requestNum.
     */
    public String COMISSION_DONE() {
       return Request =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "<requestNum>COMISSION_DONE</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<serial>" + uuid + "</serial>\n" +
                        "</request>\n";
    }

    /**
     * Differs from the other builders in layout: there is no serial element and the version comes
     * last. Account, param and param2 are escaped, while trn and prv_id are inserted as given. A
     * null param is written as the text "null". The result is not stored in Request.
     */
    public String ONLINE_CHECK(String trn, String prv_id, String account, String param, String param2) {
        return
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<requestNum>ONLINE_CHECK</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<trn>" + trn + "</trn>\n" +
                        "<prv_id>" + prv_id + "</prv_id>\n" +
                        "<account>" + escapeXml(account) + "</account>\n" +
                        "<param>" + escapeXml(param) + "</param>\n" +
                        "<param2>" + escapeXml(param2) + "</param2>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "</request>\n";
    }

    /**
     * Has two modes. With payments null, one payment element is built from the individual
     * arguments. Otherwise each row is read by index: 1 trn, 2 fsum, 3 tsum, 4 prv_id, 5 account
     * and 6 a time as a long. Index 0 is never read here, and the count, toAmount, trn, fsum,
     * tsum, prv_id, account, receipt and time arguments are all ignored in this mode.
     */
    public String PAY(ArrayList<String[]> payments, String count, String toAmount, String trn, String fsum, String tsum,
                      String prv_id, String account, String receipt, String time) {

        // In single-payment mode, count and toAmount are copied verbatim from the caller; nothing
        // checks them against fsum.
        if (payments == null)
            return Request =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                            "<request>\n" +
                            "<version>" + getVersionName(context) + "</version>\n" +
                            "<requestNum>PAY</requestNum>\n" +
                            "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                            "<login>" + Profiles.login + "</login>\n" +
                            "<password>" + Profiles.passwordMD5 + "</password>\n" +
                            "<clientType>" + clientType + "</clientType>\n" +
                            "<serial>" + uuid + "</serial>\n" +
                            "<auth count='" + count + "' toAmount='" + toAmount + "'>\n" +
                            "<payment trn='" + trn + "' fsum='" + fsum + "' tsum='" + tsum + "' prv_id='" + prv_id + "' account='" + escapeXml(account) + "' receipt='" + receipt + "' time='" + time + "'>\n</payment>\n" +
                            "</auth>\n" +
                            "</request>\n";

        else {
            // The fsum column is summed with BigDecimal so that decimal strings add exactly:
            // "10.50" and "2.25" give 12.75. A non-numeric fsum throws NumberFormatException. An
            // empty list yields count='0' and toAmount='0' around no payments.
            BigDecimal toAmount2 = BigDecimal.ZERO;
            for (int i = 0; i < payments.size(); i++) {
                toAmount2 = toAmount2.add(new BigDecimal(payments.get(i)[2]));
            }

            // Assigning rather than appending resets Request before the loop adds payment
            // elements.
            Request =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                            "<request>\n" +
                            "<version>" + getVersionName(context) + "</version>\n" +
                            "<requestNum>PAY</requestNum>\n" +
                            "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                            "<login>" + Profiles.login + "</login>\n" +
                            "<password>" + Profiles.passwordMD5 + "</password>\n" +
                            "<clientType>" + clientType + "</clientType>\n" +
                            "<serial>" + uuid + "</serial>\n" +
                            "<auth count='" + payments.size() + "' toAmount='" + toAmount2 + "'>\n";
            for (int i = 0; i < payments.size(); i++) {
                // Column 6 must be an integer string, or Long.parseLong throws
                // NumberFormatException and no request is produced.
                TimeConverter timeConverter = new TimeConverter(Long.parseLong(payments.get(i)[6]));
                // In list mode only the account is escaped, and the receipt attribute is always
                // empty.
                Request += "<payment trn='" + payments.get(i)[1] + "' fsum='" + payments.get(i)[2] + "' tsum='" + payments.get(i)[3] +
                        "' prv_id='" + payments.get(i)[4] + "' account='" + escapeXml(payments.get(i)[5]) + "' receipt='" + "" + "' time='" + timeConverter.xmlForm() + "'></payment>\n";
            }
            return Request += "</auth>\n" +
                    "</request>\n";
        }
    }

    /**
     * Builds the same structure as PAY under requestNum PAY_v2, with the same two modes and row
     * layout. For providers outside 1700-1703, an account holding ';' is split into account and
     * phone attributes.
     */
    public String PAY_v2(ArrayList<String[]> payments, String count, String toAmount, String trn, String fsum, String tsum,
                      String prv_id, String account, String receipt, String time) {

        if (payments == null) {
            String account2 = account;
            String phoneNumber = "";
            // Except for providers 1700-1703, an account written as "account;phone" is sent as separate attributes
            if (!prv_id.equals("1700") && !prv_id.equals("1701") && !prv_id.equals("1702") && !prv_id.equals("1703")) {
                // For example, "12345;777" becomes account='12345' phone='777'. Because split uses
                // a limit of -1, "12345;" keeps an empty second part and sends phone=''. Any text
                // after a second ';' is dropped. Before this test, prv_id must be non-null, and
                // for other providers account must be non-null too.
                if (account.contains(";")) {
                    String[] arrOfStr = account.split(";", -1);
                    account2 = arrOfStr[0];
                    // The string opens with a closing quote, so it closes the account attribute
                    // and then opens phone, producing account='X' phone='Y' once receipt follows.
                    phoneNumber = "' phone='" + escapeXml(arrOfStr[1]);
                }
            }

            return Request =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                            "<request>\n" +
                            "<version>" + getVersionName(context) + "</version>\n" +
                            "<requestNum>PAY_v2</requestNum>\n" +
                            "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                            "<login>" + Profiles.login + "</login>\n" +
                            "<password>" + Profiles.passwordMD5 + "</password>\n" +
                            "<clientType>" + clientType + "</clientType>\n" +
                            "<serial>" + uuid + "</serial>\n" +
                            "<auth count='" + count + "' toAmount='" + toAmount + "'>\n" +
                            "<payment trn='" + trn + "' fsum='" + fsum + "' tsum='" + tsum + "' prv_id='" + prv_id +
                            "' account='" + escapeXml(account2) + phoneNumber + "' receipt='" + receipt + "' time='" + time + "'>\n</payment>\n" +
                            "</auth>\n" +
                            "</request>\n";
        }
        else {
            // The total is taken from the fsum column in the same way as in PAY; the caller's
            // count and toAmount are ignored.
            BigDecimal toAmount2 = BigDecimal.ZERO;
            for (int i = 0; i < payments.size(); i++) {
                toAmount2 = toAmount2.add(new BigDecimal(payments.get(i)[2]));
            }

            // Assigning the header here clears whatever Request held from earlier calls.
            Request =
                    "<?xml version='1.0' encoding='utf-8'?>\n" +
                            "<request>\n" +
                            "<version>" + getVersionName(context) + "</version>\n" +
                            "<requestNum>PAY_v2</requestNum>\n" +
                            "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                            "<login>" + Profiles.login + "</login>\n" +
                            "<password>" + Profiles.passwordMD5 + "</password>\n" +
                            "<clientType>" + clientType + "</clientType>\n" +
                            "<serial>" + uuid + "</serial>\n" +
                            "<auth count='" + payments.size() + "' toAmount='" + toAmount2 + "'>\n";
            for (int i = 0; i < payments.size(); i++) {
                TimeConverter timeConverter = new TimeConverter(Long.parseLong(payments.get(i)[6]));

                String prvId = payments.get(i)[4];
                String account2 = payments.get(i)[5];
                String phoneNumber = "";
                // The same provider rule is applied per row, so a single batch can mix split and
                // unsplit accounts.
                if (!prvId.equals("1700") && !prvId.equals("1701") && !prvId.equals("1702") && !prvId.equals("1703")) {
                    if (account2.contains(";")) {
                        String[] arrOfStr = account2.split(";", -1);
                        account2 = arrOfStr[0];
                        phoneNumber = "' phone='" + escapeXml(arrOfStr[1]);
                    }
                }

                // In list mode the receipt attribute is always written empty.
                Request += "<payment trn='" + payments.get(i)[1] + "' fsum='" + payments.get(i)[2] + "' tsum='" + payments.get(i)[3] +
                        "' prv_id='" + prvId + "' account='" + escapeXml(account2) + phoneNumber + "' receipt='" + "" + "' time='" + timeConverter.xmlForm() + "'></payment>\n";
            }
            return Request += "</auth>\n" +
                    "</request>\n";
        }
    }

    /**
     * Builds a status query under requestNum PAY, with one payment element per entry of trns. The
     * count attribute is written as passed and is not checked against trns.length. An empty array
     * yields an empty status element.
     */
    public String PAY_refrash(String[] trns, int count) {
        Request =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "<requestNum>PAY</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<serial>" + uuid + "</serial>\n" +
                        "<status count='" + count + "'>\n";
        // Each trn is inserted unescaped inside single quotes.
        for (int i = 0; i < trns.length; i++) {
            Request += "<payment trn='" + trns[i] + "' />\n";
        }
        return Request += "</status>\n" +
                "</request>\n";

    }

    /**
     * Builds the info request. The opening tags share one line and the document has no trailing
     * newline. Both account and prv are escaped, and the result is not stored in Request.
     */
    public String ABONENT_INFO(String numcall, String prvid) {
        return "<?xml version='1.0' encoding='UTF-8'?><request><version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>ABONENT_INFO</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "<info account='" + escapeXml(numcall) + "' prv='" + escapeXml(prvid) + "' /></request>";
    }

    /**
     * Sends requestNum SEARCH_PAY_2. The Account element appears only when numcall is non-empty,
     * and a null numcall throws NullPointerException at equals. The dates and the
     * record_f/record_t range are written unchanged.
     */
    public String SEARCH_PAY(String numcall, String dateF, String dateT,
                             int record_f, int record_t) {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context)+ "</version>\n" +
                "<requestNum>SEARCH_PAY_2</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                (numcall.equals("") ? "" : "<Account>" + escapeXml(numcall) + "</Account>\n") +
                "<StartDate>" + dateF + "</StartDate>\n" +
                "<EndDate>" + dateT + "</EndDate>\n" +
                "<record_f>" + record_f + "</record_f>\n" +
                "<record_t>" + record_t + "</record_t>\n" +
                "</request>\n";
    }

    /**
     * The Options element carries isSurcharge as 1 or 0 in its text, with type_pay as its typepay
     * attribute. For example, true with type 2 gives typepay='2' and text 1.
     */
    public String DAYLY_REPORT(String date, int type_pay, boolean isSurcharge) {
        int surcharge = isSurcharge ? 1 : 0;
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>DAYLY_REPORT</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "<inDate>" + date + "</inDate>\n" +
                "<Options typepay='" + type_pay + "'>" + surcharge + "</Options>\n" +
                "</request>\n";
    }

    /**
     * Uses the same Options layout as DAYLY_REPORT, but with the caller's integer opt written as
     * the element text.
     */
    public String REPORT_PERIOD(String DateFrom, String DateTo, int type_pay, int opt) {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>REPORT_PERIOD</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "<DateFrom>" + DateFrom + "</DateFrom>\n" +
                "<DateTo>" + DateTo + "</DateTo>\n" +
                "<Options typepay='" + type_pay + "'>" + opt + "</Options>\n" +
                "</request>\n";
    }

    /**
     * Date query whose date string is placed unchanged in inDate.
     */
    public String HISTORY_CASH(String Date) {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>HISTORY_CASH</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "<inDate>" + Date + "</inDate>\n" +
                "</request>\n";
    }

    /**
     * Header-only request with requestNum GET_SHORT_MESSAGE.
     */
    public String GET_SHORT_MESSAGE() {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>GET_SHORT_MESSAGE</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "</request>\n";
    }

    /**
     * Unlike PAY_refrash, the count attribute is taken from the array length, so it always matches
     * the number of message elements. A null array throws NullPointerException.
     */
    public String DONE_SHORT_MESSAGE(String[] messagesToDelete) {
        Request =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<request>\n" +
                        "<version>" + getVersionName(context) + "</version>\n" +
                        "<requestNum>DONE_SHORT_MESSAGE</requestNum>\n" +
                        "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                        "<login>" + Profiles.login + "</login>\n" +
                        "<password>" + Profiles.passwordMD5 + "</password>\n" +
                        "<clientType>" + clientType + "</clientType>\n" +
                        "<serial>" + uuid + "</serial>\n" +
                        "<shortMessage count='" + messagesToDelete.length + "'>\n";
        for (int i = 0; i < messagesToDelete.length; i++) {
            Request += "<message nid='" + messagesToDelete[i] + "' />\n";
        }
        return Request += "</shortMessage>\n" +
                "</request>\n";
    }

    /**
     * Header-only request; it names no message ids, unlike DONE_SHORT_MESSAGE.
     */
    public String DELETE_ALL_MESSAGE() {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>DELETE_ALL_MESSAGE</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "</request>\n";
    }

    /**
     * Names one payment by its trn, inserted unescaped in a single-quoted attribute; the result is
     * not stored in Request.
     */
    public String PAYMENT_CANCEL_REQUEST(String TRN) {
        return "<?xml version='1.0' encoding='utf-8'?>\n" +
                "<request>\n" +
                "<version>" + getVersionName(context) + "</version>\n" +
                "<requestNum>PAYMENT_CANCEL_REQUEST</requestNum>\n" +
                "<terminalNum>" + Profiles.terminalNumber + "</terminalNum>\n" +
                "<login>" + Profiles.login + "</login>\n" +
                "<password>" + Profiles.passwordMD5 + "</password>\n" +
                "<clientType>" + clientType + "</clientType>\n" +
                "<serial>" + uuid + "</serial>\n" +
                "<payment trn='" + TRN + "' />\n" +
                "</request>\n";
    }
}

/*
 * Holds compile-time switches that turn logging on or off for each area, plus the gateway
 * addresses ServerConnect probes in order. The address list is read once, when the class loads.
 */
package zaldania.app.terminal.Utils;

public class TerminalConstans {

    /**
     * Because these are constant booleans, the compiler drops log calls guarded by a false flag.
     */
    public static final boolean Log_DataBase = false;
    public static final boolean Log_Messages = false;
    public static final boolean Log_ServerConnect = true;
    public static final boolean Log_XMLResponse = true;
    public static final boolean Log_MainMenu = false;
    public static final boolean Log_Pay = true;
    public static final boolean Log_EditServises = false;
    public static final boolean Log_Profiles= false;
    public static final boolean Log_SearchPayment= false;
    public static final boolean Log_PaymentsInfo= false;
    public static final boolean Log_getProviders= false;
    public static final boolean Log_LoginScreen= false;
    public static final boolean Log_Settings= false;
    public static final boolean Log_StoredPayments= false;
    public static final boolean Log_PaymentsList= false;
    public static final boolean Log_Balance= false;

    // The system property terminal.gateway (comma-separated URLs) points the app at another gateway.
    public static final String[] URLS = System.getProperty("terminal.gateway") != null
            ? System.getProperty("terminal.gateway").split(",") : new String[]{
            "https://gate.payment-gateway.example/xml.php",
            "https://gate1.payment-gateway.example/xml.php"
    };
}

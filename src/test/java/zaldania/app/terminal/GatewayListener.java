package zaldania.app.terminal;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.net.URL;

/**
 * Starts the gateway stand-in (stubs/gateway) once per test run, on the loopback port that the
 * terminal.gateway property names.
 */
public class GatewayListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        int port = new URL(System.getProperty("terminal.gateway").split(",")[0]).getPort();
        gateway.Gateway.start(port, "stubs/gateway/gateway-data.xml");
    }
}

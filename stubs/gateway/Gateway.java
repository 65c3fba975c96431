/*
 * Stand-in for the payment gateway that the app talks to (TerminalConstans.URLS), which can't be
 * had here. A small HTTP server in plain Java: `java stubs/gateway/Gateway.java PORT [DATA]`
 * listens on 127.0.0.1 only. Terminals, providers, subscribers, messages, notices, ledger rows and
 * past payments come from gateway-data.xml beside this file; payments, balances, the ledger and delivered
 * messages are kept in memory, and every answer is computed from that state and the request.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gateway {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class Terminal {
        Element data;
        BigDecimal balance, overdraft, acCom = BigDecimal.ZERO;
        List<Element> providers = new ArrayList<>();
    }

    static class Payment {
        String terminal, trn, prv, account;
        BigDecimal fsum, tsum;
        int code;
        LocalDateTime at;

        /** A payment element as PAY sends it and the data file keeps it: trn, prv_id, account, fsum, tsum. */
        Payment(String terminal, Element p, LocalDateTime at) {
            this.terminal = terminal;
            trn = p.getAttribute("trn");
            prv = p.getAttribute("prv_id");
            account = p.getAttribute("account");
            fsum = new BigDecimal(p.getAttribute("fsum"));
            tsum = new BigDecimal(p.getAttribute("tsum"));
            this.at = at;
        }
    }

    final Map<String, Terminal> terminals = new LinkedHashMap<>();
    final List<Element> subscribers = new ArrayList<>(), messages = new ArrayList<>(), notices = new ArrayList<>();
    final List<String[]> ledger = new ArrayList<>(); // terminal, date, sender, reciever, rashod, prihod, time
    final List<Payment> payments = new ArrayList<>();
    final Set<String> delivered = new HashSet<>();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/gateway/gateway-data.xml");
        System.out.println("Gateway listening on http://127.0.0.1:" + args[0] + "/xml.php");
    }

    public static HttpServer start(int port, String dataFile) throws Exception {
        Gateway gateway = new Gateway();
        gateway.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    void load(Document doc) {
        for (Element t : elements(doc.getDocumentElement(), "terminal")) {
            Terminal terminal = new Terminal();
            terminal.data = t;
            terminal.balance = new BigDecimal(t.getAttribute("balance"));
            terminal.overdraft = new BigDecimal(t.getAttribute("overdraft"));
            terminal.providers = elements(t, "prv");
            terminals.put(t.getAttribute("number"), terminal);
        }
        subscribers.addAll(elements(doc.getDocumentElement(), "subscriber"));
        messages.addAll(elements(doc.getDocumentElement(), "message"));
        notices.addAll(elements(doc.getDocumentElement(), "notice"));
        for (Element c : elements(doc.getDocumentElement(), "cash")) {
            ledger.add(new String[]{c.getAttribute("terminal"), c.getAttribute("date"), c.getAttribute("sender"),
                    c.getAttribute("reciever"), c.getAttribute("rashod"), c.getAttribute("prihod"), c.getAttribute("time")});
        }
        for (Element p : elements(doc.getDocumentElement(), "payment")) {
            Payment payment = new Payment(p.getAttribute("terminal"), p, LocalDateTime.parse(p.getAttribute("time"), TIME));
            payment.code = Integer.parseInt(p.getAttribute("resultCode"));
            payments.add(payment);
        }
        payments.sort((a, b) -> a.at.compareTo(b.at));
    }

    static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    void handle(HttpExchange exchange) {
        try (exchange) {
            String reply = "gateway";
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    synchronized (this) {
                        reply = answer(request);
                    }
                } catch (Exception e) {
                    reply = "<response><resultCode>300</resultCode></response>";
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        }
    }

    static String text(Element request, String tag) {
        NodeList nodes = request.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String num(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    String answer(Element request) throws Exception {
        String type = text(request, "requestNum");
        StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='utf-8'?>\n<response>\n<requestNum>" + type + "</requestNum>\n");
        Terminal t = terminals.get(text(request, "terminalNum"));
        if (t == null || !t.data.getAttribute("login").equals(text(request, "login"))
                || !md5(t.data.getAttribute("password")).equals(text(request, "password"))) {
            return out + "<resultCode>150</resultCode>\n</response>\n";
        }
        String number = t.data.getAttribute("number");
        switch (type) {
            case "GET_CONFIG_2":
                out.append("<resultCode>0</resultCode>\n<providers>\n");
                for (Element p : t.providers) {
                    out.append("<prv");
                    for (String a : new String[]{"pid", "pname", "tid", "cms", "cnl", "minsum", "maxsum", "sorting", "lf", "lt", "l"}) {
                        out.append(' ').append(a).append("=\"").append(esc(p.getAttribute(a))).append('"');
                    }
                    out.append("/>\n");
                }
                out.append("</providers>\n<balance>").append(num(t.balance)).append("</balance>\n<id_agent>")
                        .append(t.data.getAttribute("id_agent")).append("</id_agent>\n<name>").append(esc(t.data.getAttribute("name")))
                        .append("</name>\n<inn>").append(t.data.getAttribute("inn")).append("</inn>\n<isShortMessage>")
                        .append(undelivered(number).size()).append("</isShortMessage>\n");
                break;
            case "PING":
                out.append("<resultCode>0</resultCode>\n");
                for (Element n : notices) {
                    if (n.getAttribute("terminal").equals(number)) {
                        out.append("<m id=\"").append(n.getAttribute("id")).append("\">").append(esc(n.getTextContent())).append("</m>\n");
                    }
                }
                StringBuilder catalogue = new StringBuilder();
                for (Element p : t.providers) catalogue.append(p.getAttribute("pid")).append(p.getAttribute("tid")).append(p.getAttribute("cms"));
                out.append("<b>").append(num(t.balance)).append("</b>\n<h>").append(md5(catalogue.toString())).append("</h>\n");
                break;
            case "GET_BALANCE":
                String tmp = t.data.getAttribute("tmp");
                out.append("<resultCode>0</resultCode>\n<balance>").append(num(t.balance)).append("</balance>\n<overdraft>")
                        .append(num(t.overdraft)).append("</overdraft>\n");
                if (!tmp.isEmpty()) out.append("<overdraft>").append(num(t.overdraft.add(new BigDecimal(tmp)))).append("</overdraft>\n");
                out.append("<reserve>").append(num(reserve(number))).append("</reserve>\n<ac_com>").append(num(t.acCom)).append("</ac_com>\n");
                if (!tmp.isEmpty()) {
                    out.append("<tmp>").append(tmp).append("</tmp>\n<closing_time>").append(t.data.getAttribute("closing_time")).append("</closing_time>\n");
                }
                out.append("<isShortMessage>").append(undelivered(number).size()).append("</isShortMessage>\n");
                break;
            case "COMISSION_DONE":
                if (t.acCom.signum() > 0) {
                    LocalDateTime now = LocalDateTime.now();
                    ledger.add(new String[]{number, now.toLocalDate().toString(), "Gateway", t.data.getAttribute("name"),
                            "0", num(t.acCom), now.format(TIME)});
                    t.balance = t.balance.add(t.acCom);
                    t.acCom = BigDecimal.ZERO;
                }
                out.append("<resultCode>0</resultCode>\n<ac_com>").append(num(t.acCom)).append("</ac_com>\n");
                break;
            case "ONLINE_CHECK":
                Element subscriber = subscriber(text(request, "prv_id"), text(request, "account"));
                out.append("<resultCode>").append(subscriber == null ? 5 : 0).append("</resultCode>\n<message>")
                        .append(subscriber == null ? "Subscriber not found" : "Subscriber: " + esc(subscriber.getAttribute("name")))
                        .append("</message>\n");
                break;
            case "PAY":
            case "PAY_v2":
                for (Element p : elements(request, "payment")) {
                    String trn = p.getAttribute("trn");
                    Payment payment = payment(number, trn);
                    if (request.getElementsByTagName("auth").getLength() == 0) {
                        if (payment != null && payment.code == 90) complete(t, payment);
                    } else if (payment == null) {
                        payment = pay(t, p);
                    }
                    out.append("<payment trn=\"").append(esc(trn)).append("\" resultCode=\"").append(payment == null ? 300 : payment.code).append("\"/>\n");
                }
                if (request.getElementsByTagName("status").getLength() > 0) {
                    out.append("<isShortMessage>").append(undelivered(number).size()).append("</isShortMessage>\n");
                }
                break;
            case "ABONENT_INFO":
                Element info = (Element) request.getElementsByTagName("info").item(0);
                Element known = subscriber(info.getAttribute("prv"), info.getAttribute("account"));
                BigDecimal balance = BigDecimal.ZERO;
                if (known != null) {
                    balance = new BigDecimal(known.getAttribute("balance"));
                    for (Payment p : payments) {
                        if (p.prv.equals(info.getAttribute("prv")) && p.account.equals(info.getAttribute("account"))) balance = balance.add(p.tsum);
                    }
                }
                out.append("<info result=\"").append(known == null ? 5 : 0).append("\" balance=\"").append(num(balance)).append("\"/>\n");
                break;
            case "SEARCH_PAY_2":
                List<Payment> found = new ArrayList<>();
                String account = text(request, "Account");
                for (Payment p : inRange(number, text(request, "StartDate"), text(request, "EndDate"))) {
                    if (account.isEmpty() || account.equals(p.account)) found.add(0, p);
                }
                int from = Integer.parseInt(text(request, "record_f")), to = Integer.parseInt(text(request, "record_t"));
                for (int i = from; i < Math.min(to, found.size()); i++) {
                    Payment p = found.get(i);
                    out.append("<payment prv=\"").append(p.prv).append("\" account=\"").append(esc(p.account)).append("\" payfrom=\"")
                            .append(num(p.fsum)).append("\" payto=\"").append(num(p.tsum)).append("\" trn=\"").append(p.trn)
                            .append("\" resultCode=\"").append(p.code).append("\" timeget=\"").append(p.at.format(TIME))
                            .append("\" cnl=\"").append(provider(t, p.prv).getAttribute("cnl")).append("\"/>\n");
                }
                break;
            case "DAYLY_REPORT":
                Element options = (Element) request.getElementsByTagName("Options").item(0);
                List<Payment> day = ofType(inRange(number, text(request, "inDate"), text(request, "inDate")), options.getAttribute("typepay"));
                if (options.getTextContent().trim().equals("1")) {
                    BigDecimal fsum = BigDecimal.ZERO, tsum = BigDecimal.ZERO;
                    for (Payment p : day) {
                        fsum = fsum.add(p.fsum);
                        tsum = tsum.add(p.tsum);
                    }
                    out.append("<rep count=\"").append(day.size()).append("\" sum=\"").append(num(fsum)).append("\" payfrom=\"").append(num(tsum)).append("\"/>\n");
                } else {
                    for (Payment p : day) {
                        out.append("<payment account=\"").append(esc(p.account)).append("\" resultCode=\"").append(p.code).append("\" payto=\"")
                                .append(num(p.tsum)).append("\" payfrom=\"").append(num(p.fsum)).append("\"/>\n");
                    }
                }
                break;
            case "REPORT_PERIOD":
                Element opt = (Element) request.getElementsByTagName("Options").item(0);
                boolean byDay = opt.getTextContent().trim().equals("1");
                Map<String, BigDecimal[]> groups = new TreeMap<>();
                for (Payment p : ofType(inRange(number, text(request, "DateFrom"), text(request, "DateTo")), opt.getAttribute("typepay"))) {
                    BigDecimal[] g = groups.computeIfAbsent(byDay ? p.at.toLocalDate().toString() : p.prv,
                            k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                    g[0] = g[0].add(BigDecimal.ONE);
                    g[1] = g[1].add(p.fsum);
                    g[2] = g[2].add(p.tsum);
                }
                out.append("<resultCode>0</resultCode>\n");
                for (Map.Entry<String, BigDecimal[]> g : groups.entrySet()) {
                    out.append(byDay ? "<rep date=\"" + g.getKey() : "<rep name=\"" + esc(provider(t, g.getKey()).getAttribute("pname")) + "\" id_prv=\"" + g.getKey())
                            .append("\" count=\"").append(num(g.getValue()[0])).append("\" payfrom=\"").append(num(g.getValue()[1]))
                            .append("\" realpay=\"").append(num(g.getValue()[2])).append("\"/>\n");
                }
                break;
            case "HISTORY_CASH":
                out.append("<resultCode>0</resultCode>\n");
                for (String[] row : ledger) {
                    if (row[0].equals(number) && row[1].equals(text(request, "inDate"))) {
                        out.append("<cash sender=\"").append(esc(row[2])).append("\" reciever=\"").append(esc(row[3])).append("\" rashod=\"")
                                .append(row[4]).append("\" prihod=\"").append(row[5]).append("\" time=\"").append(row[6]).append("\"/>\n");
                    }
                }
                break;
            case "DEALER_REWARDS":
                Map<String, BigDecimal[]> months = new TreeMap<>();
                for (Payment p : payments) {
                    if (p.terminal.equals(number) && p.code == 0) {
                        BigDecimal[] m = months.computeIfAbsent(p.at.toLocalDate().withDayOfMonth(1).toString(), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                        m[0] = m[0].add(p.fsum.subtract(p.tsum));
                        m[1] = m[1].add(p.tsum);
                    }
                }
                out.append("<resultCode>0</resultCode>\n");
                BigDecimal rate = new BigDecimal(t.data.getAttribute("reward"));
                for (Map.Entry<String, BigDecimal[]> m : months.entrySet()) {
                    out.append("<reward date=\"").append(m.getKey()).append("\" com=\"").append(num(m.getValue()[0])).append("\" rew=\"")
                            .append(num(m.getValue()[1].multiply(rate).setScale(2, RoundingMode.HALF_UP))).append("\"/>\n");
                }
                break;
            case "GET_SHORT_MESSAGE":
                List<Element> waiting = undelivered(number);
                out.append("<shortMessage count=\"").append(waiting.size()).append("\">\n");
                for (Element m : waiting) {
                    out.append("<message nid=\"").append(m.getAttribute("nid")).append("\" dt=\"").append(m.getAttribute("dt")).append("\" title=\"")
                            .append(esc(m.getAttribute("title"))).append("\" body=\"").append(esc(m.getAttribute("body"))).append("\"/>\n");
                }
                out.append("</shortMessage>\n");
                break;
            case "DELETE_ALL_MESSAGE":
                for (Element m : undelivered(number)) delivered.add(number + "/" + m.getAttribute("nid"));
                out.append("<resultCode>0</resultCode>\n");
                break;
            case "PAYMENT_CANCEL_REQUEST":
                String trn = ((Element) request.getElementsByTagName("payment").item(0)).getAttribute("trn");
                Payment cancelled = payment(number, trn);
                int code = 300;
                if (cancelled != null && cancelled.code == 0 && provider(t, cancelled.prv).getAttribute("cnl").equals("1")) {
                    cancelled.code = code = 186;
                }
                out.append("<payment trn=\"").append(esc(trn)).append("\" resultCode=\"").append(code).append("\"/>\n");
                break;
            default:
                out.append("<resultCode>300</resultCode>\n");
        }
        return out.append("</response>\n").toString();
    }

    /** Checks one payment of a PAY or PAY_v2 request and records it with code 90 when it is good. */
    Payment pay(Terminal t, Element p) {
        Payment payment = new Payment(t.data.getAttribute("number"), p, LocalDateTime.now());
        Element provider = provider(t, payment.prv);
        if (provider == null) {
            payment.code = 7;
        } else if (payment.account.length() < Integer.parseInt(provider.getAttribute("lf"))
                || payment.account.length() > Integer.parseInt(provider.getAttribute("lt"))) {
            payment.code = 4;
        } else if (payment.tsum.compareTo(new BigDecimal(provider.getAttribute("minsum"))) < 0) {
            payment.code = 241;
        } else if (payment.tsum.compareTo(new BigDecimal(provider.getAttribute("maxsum"))) > 0) {
            payment.code = 242;
        } else if (payment.fsum.compareTo(t.balance.subtract(t.overdraft).subtract(reserve(payment.terminal))) > 0) {
            payment.code = 220;
        } else {
            payment.code = 90;
            payments.add(payment);
        }
        return payment;
    }

    /** A payment in progress completes: it leaves the reserve, and the balance unless its account is closed. */
    void complete(Terminal t, Payment p) {
        Element subscriber = subscriber(p.prv, p.account);
        if (subscriber != null && subscriber.getAttribute("closed").equals("1")) {
            p.code = 5;
        } else {
            p.code = 0;
            t.balance = t.balance.subtract(p.fsum);
            t.acCom = t.acCom.add(p.fsum.subtract(p.tsum));
        }
    }

    BigDecimal reserve(String terminal) {
        BigDecimal reserve = BigDecimal.ZERO;
        for (Payment p : payments) if (p.terminal.equals(terminal) && p.code == 90) reserve = reserve.add(p.fsum);
        return reserve;
    }

    Payment payment(String terminal, String trn) {
        for (Payment p : payments) if (p.terminal.equals(terminal) && p.trn.equals(trn)) return p;
        return null;
    }

    static Element provider(Terminal t, String pid) {
        for (Element p : t.providers) if (p.getAttribute("pid").equals(pid)) return p;
        return null;
    }

    Element subscriber(String prv, String account) {
        for (Element s : subscribers) if (s.getAttribute("prv").equals(prv) && s.getAttribute("account").equals(account)) return s;
        return null;
    }

    List<Element> undelivered(String terminal) {
        List<Element> list = new ArrayList<>();
        for (Element m : messages) {
            if (m.getAttribute("terminal").equals(terminal) && !delivered.contains(terminal + "/" + m.getAttribute("nid"))) list.add(m);
        }
        return list;
    }

    /** The terminal's payments between two yyyy-MM-dd days, both included, oldest first. */
    List<Payment> inRange(String terminal, String from, String to) {
        LocalDate first = LocalDate.parse(from), last = LocalDate.parse(to);
        List<Payment> list = new ArrayList<>();
        for (Payment p : payments) {
            LocalDate day = p.at.toLocalDate();
            if (p.terminal.equals(terminal) && !day.isBefore(first) && !day.isAfter(last)) list.add(p);
        }
        return list;
    }

    /** typepay: 0 all, 1 succeeded, 2 cancelled, 3 not succeeded. */
    static List<Payment> ofType(List<Payment> list, String typepay) {
        List<Payment> kept = new ArrayList<>();
        for (Payment p : list) {
            boolean keep;
            switch (typepay) {
                case "1": keep = p.code == 0; break;
                case "2": keep = p.code == 186; break;
                case "3": keep = p.code != 0 && p.code != 186; break;
                default: keep = true;
            }
            if (keep) kept.add(p);
        }
        return kept;
    }
}

/*
 * Stand-in for the account server behind the dynip URL, which cannot be reached here. For each
 * account code it knows the DNS address of the account's custom filter, and it records the IP
 * address that each account's device last reported.
 *   GET /dynip/<code>?getdnsip  answers "dnsip:<address>"
 *   GET /dynip/<code>           records the caller's IP and tells whether it changed
 * An unknown code gets 404. Run it with: java stubs/dynip/DynipServer.java PORT CODE=ADDRESS ...
 */
package dynip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynipServer {
    private final Map<String, String> filterAddresses;
    private final Map<String, String> deviceAddresses = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DynipServer(int port, Map<String, String> filterAddresses) throws IOException {
        this.filterAddresses = filterAddresses;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dynip/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The IP address last recorded for the account, or null. */
    public String deviceAddress(String code) {
        return deviceAddresses.get(code);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/dynip/".length());
        String filter = filterAddresses.get(code);
        String body;
        int status = 200;
        if (filter == null) {
            status = 404;
            body = "unknown code";
        } else if ("getdnsip".equals(exchange.getRequestURI().getQuery())) {
            body = "dnsip:" + filter;
        } else {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            body = ip.equals(deviceAddresses.put(code, ip))
                    ? "success: ip address not modified. still pointing to " + ip
                    : "success: ip address updated to " + ip;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        DynipServer server = new DynipServer(Integer.parseInt(args[0]), accounts);
        System.out.println("dynip stand-in on http://127.0.0.1:" + server.port() + " for " + accounts.keySet());
    }
}

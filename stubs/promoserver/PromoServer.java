// Stand-in for the promo-code server, which can't be had here: an HTTP server on a loopback port
// that answers the JSON that PromoAsyncTask posts. Its codes come from its command line.
// Start: java -cp target/classes promoserver.PromoServer PORT CODE...
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoServer {

    public static final String PATH = "/apps/latex_promo.php";

    /** Code to its state: 0 unused, 1 used. */
    private final Map<String, Integer> codes = new HashMap<>();
    private final HttpServer server;

    public PromoServer(int port, List<String> codes) throws IOException {
        for (String code : codes) {
            this.codes.put(code, 0);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address the app's promo.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = read(exchange.getRequestBody());
        String action = field(request, "action");
        String promo = field(request, "promo");
        String answer;
        synchronized (codes) {
            Integer state = promo == null ? null : codes.get(promo);
            if (state == null) {
                answer = "{\"result\":\"error\",\"action\":\"" + action + "\"}";
            } else if ("update_promo".equals(action)) {
                codes.put(promo, 1);
                answer = "{\"result\":\"ok\",\"action\":\"update_promo\",\"state\":1}";
            } else {
                answer = "{\"result\":\"ok\",\"action\":\"" + action + "\",\"state\":" + state + "}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        PromoServer server = new PromoServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("promo server at " + server.url() + " with " + (args.length - 1) + " codes");
    }
}

// Stand-in for the exchange-rate server (setting ekismid.exchange.url): GET {url}?from=EUR&to=GBP,USD answers
// {"base", "date", "rates"} worked out from the reference rates of one published day in stubs/servers/rates.txt;
// an unknown currency answers {"error"}. Started on this machine by the test runner (AppTestRunner).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads per-euro rates from rates.txt, with EUR fixed at 1, and answers each target as its rate
 * divided by the base's, to seven significant digits: GBP 0.85 and USD 1.10 give USD 1.294118 from
 * GBP. The base itself is left out of rates. An unknown currency ends the loop, and the answer
 * then holds only the error. A taken port makes start return.
 */
public class ExchangeRateServer {
    private static String date;
    private static final Map<String, BigDecimal> perEuro = new LinkedHashMap<>();

    /** Serves on the host, port and path of url, unless that port is taken. */
    public static void start(String url) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/servers/rates.txt"))) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2 || words[0].startsWith("#")) continue;
            if (words[0].equals("date")) date = words[1];
            else perEuro.put(words[0], new BigDecimal(words[1]));
        }
        perEuro.put("EUR", BigDecimal.ONE);
        URI uri = URI.create(url);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()), 0);
        } catch (IOException taken) {
            return;
        }
        server.createContext(uri.getPath(), ExchangeRateServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String base = query.containsKey("from") ? query.get("from") : "EUR";
        JSONObject body = new JSONObject();
        try {
            JSONObject rates = new JSONObject();
            for (String code : query.containsKey("to") ? query.get("to").split(",") : perEuro.keySet().toArray(new String[0])) {
                String unknown = !perEuro.containsKey(base) ? base : !perEuro.containsKey(code) ? code : null;
                if (unknown != null) {
                    body.put("error", "Unknown currency: " + unknown);
                    break;
                }
                if (!code.equals(base)) rates.put(code, perEuro.get(code).divide(perEuro.get(base), MathContext.DECIMAL32).doubleValue());
            }
            if (!body.has("error")) body.put("base", base).put("date", date).put("rates", rates);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}

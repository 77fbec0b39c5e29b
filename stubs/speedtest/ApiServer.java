// Stand-in for the speed-test API server (https://speedtest-api.example/api/...): HTTPS on
// 127.0.0.1:443 with the JDK's HttpsServer, the key pair that the build makes with keytool.
package speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer implements AutoCloseable {
    private final HttpsServer server;

    /** Serves {@code servers}, pairs of server name and "ssl" or "simple", as the server list. */
    public ApiServer(String... servers) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < servers.length; i += 2) {
            list.put(new JSONObject().put("serverName", servers[i]).put("isSsl", servers[i + 1]));
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/getServerList", ex -> answer(ex, 200, "application/json", list.toString()));
        server.createContext("/api/showResultTest", ex -> answer(ex, 200, "text/plain", "OK"));
        server.createContext("/api/showResult/v1", this::showResult);
        server.start();
    }

    /** Takes the posted form json=&lt;JSON&gt; and answers a page with each server's results. */
    private void showResult(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || !form.startsWith("json=")) {
            answer(ex, 400, "text/plain", "POST json=<result> expected");
            return;
        }
        try {
            JSONObject posted = new JSONObject(URLDecoder.decode(form.substring(5), "UTF-8"));
            JSONArray results = posted.getJSONArray("result");
            StringBuilder page = new StringBuilder("<html><body><h1>")
                    .append(posted.getString("timestamp")).append("</h1><table>");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                page.append("<tr><td>").append(r.getString("name")).append("</td><td>ssl ").append(r.getString("isSsl"))
                        .append("</td><td>alive ").append(r.getString("totalAlive"))
                        .append("</td><td>").append(r.getString("totalLatency")).append(" ms</td><td>lost ")
                        .append(r.optString("icmpLost")).append("</td></tr>");
            }
            answer(ex, 200, "text/html; charset=utf-8", page.append("</table></body></html>").toString());
        } catch (Exception e) {
            answer(ex, 400, "text/plain", "bad result: " + e.getMessage());
        }
    }

    private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stand-ins' key pair, from the key store that -Dstubs.keyStore names. */
    static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

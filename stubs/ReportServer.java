/*
 * Stand-in for the two servers that ReportService talks to: the crash-report server (crash-report.example)
 * and the statistics server (stats.example). Run as `java stubs/ReportServer.java PORT`; it listens on
 * 127.0.0.1:PORT as an HTTP proxy, which the app reaches through the JVM's http.proxyHost/http.proxyPort,
 * so requests arrive with absolute URLs.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {

    /** The key of the native library "encrypt" (src/main/jni/encrypt.c). */
    private static final SecretKeySpec KEY = new SecretKeySpec("ReporterCrashKey".getBytes(UTF_8), "Blowfish");

    private static final AtomicInteger reports = new AtomicInteger();
    private static final AtomicInteger hits = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("ReportServer: proxy on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String route = exchange.getRequestMethod() + " " + uri.getHost() + uri.getPath();
        int status = 200;
        String answer;
        if (route.equals("POST crash-report.example/intf.php")) {
            try {
                Cipher blowfish = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
                blowfish.init(Cipher.DECRYPT_MODE, KEY);
                byte[] cipher = Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes());
                String json = new String(blowfish.doFinal(cipher), UTF_8);
                answer = "report " + reports.incrementAndGet();
                System.out.println(answer + ": " + json);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                status = 400;
                answer = "bad report: " + e.getMessage();
            }
        } else if (route.equals("GET stats.example/mgame")) {
            answer = "hit " + hits.incrementAndGet();
            System.out.println(answer + ":");
            for (String param : String.valueOf(uri.getRawQuery()).split("&")) {
                System.out.println("  " + URLDecoder.decode(param, UTF_8));
            }
        } else {
            status = 404;
            answer = "not found: " + route;
        }
        System.out.println(route + " -> " + status);
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

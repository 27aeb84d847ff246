// Stand-in for the radar service at api.radar-service.example: an HTTPS server on this machine
// (stubs/radar/hosts points the name here) that answers getCurrentRadarDbz and get{N}minRadarDbz
// from the radar readings it is given.
package radarservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadarServer {

    private static final Pattern PATH = Pattern.compile("/api/weather/get(Current|(\\d+)min)RadarDbz/(-?[\\d.]+)/(-?[\\d.]+)");
    private static final char[] PASSWORD = "changeit".toCharArray();

    // Each reading: minutes ahead (0 for current), longitude, latitude, dBZ, rain probability
    private final List<double[]> readings;
    private final HttpsServer server;

    public RadarServer(List<double[]> readings) throws Exception {
        this.readings = readings;
        // The key pair the build makes, which the tests' client trusts
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/radar.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/weather/", this::answer);
        server.start();
    }

    // One reading a line, numbers split by blanks; lines starting with # are comments
    public static List<double[]> read(String file) throws IOException {
        List<double[]> readings = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                readings.add(Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray());
            }
        }
        return readings;
    }

    public void stop() {
        server.stop(0);
    }

    // The reading for the asked minutes nearest the coordinate, or 404 when there is none
    private void answer(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        double[] best = null;
        if (m.matches()) {
            double minutes = m.group(2) == null ? 0 : Double.parseDouble(m.group(2));
            double longitude = Double.parseDouble(m.group(3));
            double latitude = Double.parseDouble(m.group(4));
            double bestDistance = Double.MAX_VALUE;
            for (double[] r : readings) {
                double distance = Math.hypot(r[1] - longitude, r[2] - latitude);
                if (r[0] == minutes && distance < bestDistance) {
                    best = r;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            byte[] body = String.format("{\"date\":\"%s\",\"avg_t\":%s,\"prob\":%d}", date, best[3], (int) best[4])
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}

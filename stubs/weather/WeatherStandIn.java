// A stand-in for the National Weather Service's API (api.weather.gov), which WeatherFeed fetches
// from and which can't be had here. This small HTTPS server answers the three things the app asks:
// /points/{lat},{lon} (naming the two forecast URLs on api.weather.gov), the daily forecast and
// its /hourly, and /alerts/active, from the data file it is given (weather.json here: the
// "forecast", "hourly" and "alerts" bodies, in the service's shapes). It listens on 127.0.0.1;
// the test points api.weather.gov at this machine by the JVM's hosts file (jdk.net.hosts.file).
//
//   java stubs/weather/WeatherStandIn.java [port]        (443 by default)
//
// Its certificate (weather.p12, password "standin") names api.weather.gov and is signed by the
// ARC stand-in's CA (res/raw/alpha2_ca.pem); make-cert.sh remakes it.
package weatherstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherStandIn {
    static final String GRID = "https://api.weather.gov/gridpoints/DMX/73,49/forecast";
    private final String data;
    private final HttpsServer server;

    public WeatherStandIn(int port, Path dir) throws Exception {
        data = Files.readString(dir.resolve("weather.json"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "standin".toCharArray();
        try (InputStream in = new FileInputStream(dir.resolve("weather.p12").toFile())) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = path.startsWith("/points/")
                ? "{\"properties\": {\"forecast\": \"" + GRID + "\", \"forecastHourly\": \"" + GRID + "/hourly\"}}"
                : path.endsWith("/forecast/hourly") ? member("hourly")
                : path.endsWith("/forecast") ? member("forecast")
                : path.equals("/alerts/active") ? member("alerts") : null;
        byte[] out = (body == null ? "{\"title\": \"Not Found\"}" : body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/geo+json");
        x.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** The text of one top-level member of the data file: its object or array, as written. */
    private String member(String name) {
        int i = data.indexOf('{', data.indexOf(':', data.indexOf("\"" + name + "\"")));
        boolean quoted = false;
        for (int j = i, depth = 0; j < data.length(); j++) {
            char c = data.charAt(j);
            if (quoted) {
                if (c == '\\') j++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return data.substring(i, j + 1);
            }
        }
        throw new IllegalStateException("weather.json has no " + name);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new WeatherStandIn(port, Path.of("stubs/weather"));
        System.out.println("The weather stand-in is on 127.0.0.1:" + port);
    }
}

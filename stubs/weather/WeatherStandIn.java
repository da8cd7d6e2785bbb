// A stand-in for the National Weather Service's API (api.weather.gov), which WeatherFeed fetches
// from and which can't be had here. This small HTTPS server answers the three things the app asks,
// working each answer out from the request and the places in the data file it is given
// (weather.json here): /points/{lat},{lon} names the forecast URLs of the grid of the place nearest
// the point; the grid's daily forecast and its /hourly are that place's periods, dated from now in
// its time zone; /alerts/active?point={lat},{lon} lists the alerts whose polygon holds the point,
// each expiring its "hours" after the current hour. It listens on 127.0.0.1; the test points
// api.weather.gov at this machine by the JVM's hosts file (jdk.net.hosts.file).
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
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherStandIn {
    static final String HOST = "https://api.weather.gov";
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
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
        ZonedDateTime now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC);
        String body = null;
        if (path.startsWith("/points/")) {
            String grid = HOST + "/gridpoints/" + str(nearest(path.substring(8)), "grid") + "/forecast";
            body = "{\"properties\": {\"forecast\": \"" + grid + "\", \"forecastHourly\": \"" + grid + "/hourly\"}}";
        } else if (path.startsWith("/gridpoints/") && path.contains("/forecast")) {
            String grid = path.substring(12, path.indexOf("/forecast"));
            for (String place : items(member(data, "places"))) {
                if (grid.equals(str(place, "grid"))) body = periods(place, path.endsWith("/hourly"), now);
            }
        } else if (path.equals("/alerts/active") && query != null && query.startsWith("point=")) {
            double[] at = point(query.substring(6));
            List<String> features = new ArrayList<>();
            for (String alert : items(member(data, "alerts"))) {
                if (!holds(numbers(member(alert, "coordinates")), at)) continue;
                String props = member(alert, "properties");
                String expires = now.truncatedTo(ChronoUnit.HOURS).plusHours((long) num(alert, "hours"))
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                features.add("{\"type\": \"Feature\", \"geometry\": " + member(alert, "geometry")
                        + ", \"properties\": {\"expires\": \"" + expires + "\", " + props.substring(1) + "}");
            }
            body = "{\"type\": \"FeatureCollection\", \"features\": [" + String.join(", ", features) + "]}";
        }
        byte[] out = (body == null ? "{\"title\": \"Not Found\"}" : body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/geo+json");
        x.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** The place of the data file nearest "lat,lon". */
    private String nearest(String latLon) {
        double[] at = point(latLon);
        String best = null;
        double bestD = Double.MAX_VALUE;
        for (String place : items(member(data, "places"))) {
            double d = Math.hypot(num(place, "lat") - at[0], num(place, "lon") - at[1]);
            if (d < bestD) {
                best = place;
                bestD = d;
            }
        }
        return best;
    }

    /** A place's daily periods (day 6 AM to 6 PM, night after, from today's 6 AM on, those not
     *  yet over) or its hourly ones (from this hour on), dated in its zone. */
    private static String periods(String place, boolean hourly, ZonedDateTime now) {
        ZonedDateTime here = now.withZoneSameInstant(ZoneId.of(str(place, "zone")));
        ZonedDateTime at = hourly ? here.truncatedTo(ChronoUnit.HOURS) : here.truncatedTo(ChronoUnit.DAYS).plusHours(6);
        List<String> out = new ArrayList<>();
        int i = 0;
        for (String p : items(member(place, hourly ? "hourly" : "forecast"))) {
            ZonedDateTime start = at.plusHours(hourly ? i : 12L * i);
            boolean day = i++ % 2 == 0;
            if (hourly) {
                out.add("{\"startTime\": \"" + start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\", "
                        + p.substring(1));
            } else if (start.plusHours(12).isAfter(here)) {
                out.add("{\"name\": \"" + start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)
                        + (day ? "" : " Night") + "\", \"isDaytime\": " + day + ", " + p.substring(1));
            }
        }
        return "{\"properties\": {\"periods\": [" + String.join(", ", out) + "]}}";
    }

    /** Whether the ring of [lon, lat] pairs holds the point {lat, lon}: a ray cast eastward. */
    private static boolean holds(List<Double> ring, double[] at) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 2; i < ring.size(); j = i, i += 2) {
            double xi = ring.get(i), yi = ring.get(i + 1), xj = ring.get(j), yj = ring.get(j + 1);
            if ((yi > at[0]) != (yj > at[0]) && at[1] < (xj - xi) * (at[0] - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static double[] point(String latLon) {
        String[] ll = latLon.split(",");
        return new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
    }

    /** The text of the first member so named in json: its object or array, as written. */
    private static String member(String json, String name) {
        int i = json.indexOf(':', json.indexOf("\"" + name + "\"")) + 1;
        while (Character.isWhitespace(json.charAt(i))) i++;
        return json.substring(i, end(json, i));
    }

    /** The objects of an array's text, each as written. */
    private static List<String> items(String array) {
        List<String> out = new ArrayList<>();
        for (int i = array.indexOf('{', 1); i > 0; i = array.indexOf('{', end(array, i))) {
            out.add(array.substring(i, end(array, i)));
        }
        return out;
    }

    /** Just past the object or array that opens at i. */
    private static int end(String json, int i) {
        boolean quoted = false;
        for (int j = i, depth = 0; j < json.length(); j++) {
            char c = json.charAt(j);
            if (quoted) {
                if (c == '\\') j++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return j + 1;
            }
        }
        throw new IllegalStateException("weather.json is cut short");
    }

    private static String str(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static double num(String json, String name) {
        return numbers(json.substring(json.indexOf("\"" + name + "\"") + name.length() + 2)).get(0);
    }

    /** The numbers of a text, in order. */
    private static List<Double> numbers(String text) {
        List<Double> out = new ArrayList<>();
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
        while (m.find()) out.add(Double.parseDouble(m.group()));
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new WeatherStandIn(port, Path.of("stubs/weather"));
        System.out.println("The weather stand-in is on 127.0.0.1:" + port);
    }
}

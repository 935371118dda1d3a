/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on a free loopback
 * port. It answers the one proxy the app calls (/api.php?param=<URL-safe Base64 of the raw
 * parameters>, plain-text replies), the IP lookup (/me, ipfind's JSON) and the country lookup
 * (/pep/gcc). Forecasts are Dark Sky JSON (°F, mph, inches, mbar) computed from the latitude,
 * longitude and time asked for; geocoding is Google Geocoding JSON over the table of places below;
 * the caller's place is picked from its IP address. The app is pointed here by the system property
 * weather.server (see WeatherUrls.resolve).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class BackendServer {

    /** city, administrative area, country, country code, latitude, longitude */
    static final Object[][] PLACES = {
            {"Austin", "Texas", "United States", "US", 30.2672, -97.7431},
            {"New York", "New York", "United States", "US", 40.7128, -74.0060},
            {"Chicago", "Illinois", "United States", "US", 41.8781, -87.6298},
            {"Los Angeles", "California", "United States", "US", 34.0522, -118.2437},
            {"Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832},
            {"Mexico City", "Mexico City", "Mexico", "MX", 19.4326, -99.1332},
            {"London", "England", "United Kingdom", "GB", 51.5074, -0.1278},
            {"Manchester", "England", "United Kingdom", "GB", 53.4808, -2.2426},
            {"Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522},
            {"Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050},
            {"Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038},
            {"Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964},
            {"Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173},
            {"Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357},
            {"Nairobi", "Nairobi County", "Kenya", "KE", -1.2921, 36.8219},
            {"Mumbai", "Maharashtra", "India", "IN", 19.0760, 72.8777},
            {"Delhi", "Delhi", "India", "IN", 28.7041, 77.1025},
            {"Hanoi", "Hanoi", "Vietnam", "VN", 21.0278, 105.8342},
            {"Ho Chi Minh City", "Ho Chi Minh City", "Vietnam", "VN", 10.8231, 106.6297},
            {"Bangkok", "Bangkok", "Thailand", "TH", 13.7563, 100.5018},
            {"Singapore", null, "Singapore", "SG", 1.3521, 103.8198},
            {"Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503},
            {"Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.9780},
            {"Beijing", "Beijing", "China", "CN", 39.9042, 116.4074},
            {"Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093},
            {"Auckland", "Auckland", "New Zealand", "NZ", -36.8485, 174.7633},
            {"São Paulo", "São Paulo", "Brazil", "BR", -23.5505, -46.6333},
            {"Buenos Aires", "Buenos Aires", "Argentina", "AR", -34.6037, -58.3816},
            {"Nassau", "New Providence", "Bahamas", "BS", 25.0443, -77.3504},
            {"Monaco", null, "Monaco", "MC", 43.7384, 7.4246},
    };

    private final HttpServer server;

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port. */
    public static BackendServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer backend = new BackendServer(server);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return backend;
    }

    /** The address to give the app as weather.server, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        int status = 200;
        String body;
        try {
            if (path.equals("/api.php")) {
                body = proxy(query);
            } else if (path.equals("/me")) {
                String auth = rawParameter(query, "auth");
                if (auth != null && auth.equals(apiKey(ipfindApp()))) {
                    body = ipLocation(callerPlace(caller)).toString();
                } else {
                    status = 401;
                    body = "{\"error\":\"Invalid auth key\"}";
                }
            } else if (path.equals("/pep/gcc")) {
                body = (String) callerPlace(caller)[3];
            } else {
                status = 404;
                body = "Not found";
            }
        } catch (Exception e) {
            status = 400;
            body = "Bad request: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ipfindApp() {
        return "ipfind";
    }

    /** The reply to /api.php: param is the URL-safe Base64 of version=1&type=N&app_id=..&request=<URL>. */
    String proxy(String query) throws Exception {
        String raw = new String(Base64.getUrlDecoder().decode(rawParameter(query, "param")), StandardCharsets.UTF_8);
        int at = raw.indexOf("request=");
        String request = raw.substring(at + "request=".length());
        String head = raw.substring(0, at);
        int type = Integer.parseInt(rawParameter(head, "type"));
        String appId = rawParameter(head, "app_id");
        switch (type) {
            case 1:
                return apiKey(ipfindApp());
            case 2:
            case 5:
            case 8:
            case 9:
                return forecast(request);
            case 4:
            case 6:
            case 7:
                return geocode(request).toString();
            default:
                throw new IllegalArgumentException("type " + type + " for " + appId);
        }
    }

    /** The key the ipfind lookup takes, derived from the service's name. */
    static String apiKey(String service) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(service.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) sb.append(String.format(Locale.US, "%02x", digest[i]));
        return sb.toString();
    }

    static Object[] callerPlace(String ip) {
        return PLACES[Math.floorMod(ip.hashCode(), PLACES.length)];
    }

    static JSONObject ipLocation(Object[] place) throws Exception {
        return new JSONObject()
                .put("country_code", place[3])
                .put("country", place[2])
                .put("city", place[0])
                .put("region", place[1] == null ? place[0] : place[1])
                .put("latitude", place[4])
                .put("longitude", place[5]);
    }

    // ---- geocoding ------------------------------------------------------------------------

    /** maps.googleapis.com/maps/api/geocode/json?address=..|latlng=..&key=..[&language=..] */
    static JSONObject geocode(String request) throws Exception {
        // Google's Geocoding API turns down a request without a valid key (REQUEST_DENIED) and
        // gives names in the requested language, but here the key and language parameters are
        // ignored and every name comes back in English.
        String query = request.substring(request.indexOf('?') + 1);
        List<Object[]> found = new ArrayList<>();
        String address = rawParameter(query, "address");
        String latlng = rawParameter(query, "latlng");
        if (address != null) {
            String text = normalize(URLDecoder.decode(address, "UTF-8"));
            for (Object[] place : PLACES) {
                String name = normalize(place[0] + " " + (place[1] == null ? "" : place[1]) + " " + place[2]);
                // Google matches free text against its whole map, but here only the places in
                // PLACES can match. A place matches only when the normalized query starts at a
                // word boundary of "city area country", so "new yo" or "york" finds New York and
                // "ork" finds nothing.
                if (!text.isEmpty() && (" " + name + " ").contains(" " + text)) found.add(place);
            }
        } else if (latlng != null) {
            String[] parts = latlng.split(",");
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            Object[] nearest = null;
            double best = Double.MAX_VALUE;
            for (Object[] place : PLACES) {
                double d = distanceKm(lat, lng, (Double) place[4], (Double) place[5]);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            // Google's reverse geocoding returns an address for practically any point on land.
            // Here a point more than 300 km from every listed place gets ZERO_RESULTS, and a point
            // within range gets only its single nearest place.
            if (best < 300) found.add(nearest);
        }
        JSONArray results = new JSONArray();
        for (Object[] place : found) results.put(geocodeResult(place));
        return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    static JSONObject geocodeResult(Object[] place) throws Exception {
        JSONArray components = new JSONArray();
        components.put(component((String) place[0], (String) place[0], "locality", "political"));
        if (place[1] != null) {
            components.put(component((String) place[1], (String) place[1], "administrative_area_level_1", "political"));
        }
        components.put(component((String) place[2], (String) place[3], "country", "political"));
        String formatted = place[0] + (place[1] == null || place[1].equals(place[0]) ? "" : ", " + place[1])
                + (place[0].equals(place[2]) ? "" : ", " + place[2]);
        return new JSONObject()
                .put("formatted_address", formatted)
                .put("address_components", components)
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", place[4]).put("lng", place[5])))
                .put("types", new JSONArray().put("locality").put("political"));
    }

    private static JSONObject component(String longName, String shortName, String... types) throws Exception {
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t);
    }

    static String normalize(String text) {
        String plain = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- forecast -------------------------------------------------------------------------

    /** api.forecast.io/forecast/<key>/<lat>,<lng>[,<unix time>][?lang=xx] */
    static String forecast(String request) throws Exception {
        String path = request.split("\\?")[0];
        String[] parts = path.substring(path.lastIndexOf('/') + 1).split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return "NO DATA";
        boolean timeMachine = parts.length > 2;
        long now = timeMachine ? Long.parseLong(parts[2]) : System.currentTimeMillis() / 1000;
        int offsetHours = (int) Math.round(lng / 15);
        long offsetSeconds = offsetHours * 3600L;
        long localMidnight = Math.floorDiv(now + offsetSeconds, 86400) * 86400 - offsetSeconds;

        JSONArray hours = new JSONArray();
        long firstHour = timeMachine ? localMidnight : now - Math.floorMod(now, 3600);
        int hourCount = timeMachine ? 24 : 49;
        for (int i = 0; i < hourCount; i++) hours.put(hour(lat, lng, firstHour + i * 3600L, offsetSeconds));
        JSONArray days = new JSONArray();
        int dayCount = timeMachine ? 1 : 8;
        for (int i = 0; i < dayCount; i++) days.put(day(lat, lng, localMidnight + i * 86400L, offsetSeconds));

        JSONObject currently = hour(lat, lng, now, offsetSeconds);
        // Dark Sky's timezone is an IANA zone name, and its offset is that zone's real UTC offset,
        // fractional where the zone is. Here both come from longitude alone, with no daylight
        // saving: New York at -74.006 gives -74.006/15 = -4.93, which rounds to offset -5 and
        // "Etc/GMT+5".
        return new JSONObject()
                .put("latitude", lat)
                .put("longitude", lng)
                .put("timezone", offsetHours == 0 ? "Etc/GMT" : "Etc/GMT" + (offsetHours > 0 ? "-" : "+") + Math.abs(offsetHours))
                .put("offset", offsetHours)
                .put("currently", currently)
                .put("hourly", new JSONObject().put("summary", hours.getJSONObject(0).getString("summary"))
                        .put("icon", hours.getJSONObject(0).getString("icon")).put("data", hours))
                .put("daily", new JSONObject().put("summary", days.getJSONObject(0).getString("summary"))
                        .put("icon", days.getJSONObject(0).getString("icon")).put("data", days))
                .put("flags", new JSONObject().put("units", "us"))
                .toString();
    }

    /** Conditions at one moment, from the place's climate, the season, the hour and smooth noise. */
    static JSONObject hour(double lat, double lng, long time, long offsetSeconds) throws Exception {
        double localHour = Math.floorMod(time + offsetSeconds, 86400) / 3600.0;
        double t = time / 3600.0;
        double cloud = clamp(noise(lat, lng, t / 6, 1) * 1.2 - 0.1, 0, 1);
        double temperature = temperature(lat, lng, time, localHour);
        double humidity = clamp(0.35 + 0.55 * cloud + 0.1 * noise(lat, lng, t / 3, 2), 0.05, 1);
        double precipProbability = round(clamp((cloud - 0.6) * 2.5, 0, 1), 2);
        double windSpeed = round(2 + 22 * Math.pow(noise(lat, lng, t / 4, 3), 2), 2);
        double elevation = solarElevation(lat, time, localHour);
        // Dark Sky data points can also carry visibility and windGust, which are never produced
        // here, and every value is computed from place and time instead of observed.
        JSONObject o = new JSONObject()
                .put("time", time)
                .put("precipIntensity", round(precipProbability * 0.12, 4))
                .put("precipProbability", precipProbability)
                .put("temperature", round(temperature, 2))
                .put("apparentTemperature", round(apparent(temperature, windSpeed), 2))
                .put("dewPoint", round(temperature - (1 - humidity) * 100 / 5 * 1.8, 2))
                .put("humidity", round(humidity, 2))
                .put("pressure", round(1013 - 25 * (cloud - 0.5) + 4 * noise(lat, lng, t / 12, 4), 1))
                .put("windSpeed", windSpeed)
                .put("windBearing", (int) (noise(lat, lng, t / 8, 5) * 360))
                .put("cloudCover", round(cloud, 2))
                .put("uvIndex", (int) Math.round(Math.max(0, 11 * Math.sin(elevation)) * (1 - 0.6 * cloud)))
                .put("ozone", round(270 + 60 * noise(lat, lng, t / 24, 6), 1));
        if (precipProbability > 0) o.put("precipType", precipType(temperature));
        String[] sky = sky(cloud, precipProbability, temperature, windSpeed, humidity, elevation > 0);
        return o.put("summary", sky[0]).put("icon", sky[1]);
    }

    /** One local day (midnight to midnight), summed up from its hours. */
    static JSONObject day(double lat, double lng, long midnight, long offsetSeconds) throws Exception {
        double max = -1000, min = 1000, apparentMax = -1000, cloud = 0, humidity = 0, pressure = 0, wind = 0,
                dew = 0, ozone = 0, probability = 0, intensity = 0;
        int uv = 0;
        for (int h = 0; h < 24; h++) {
            JSONObject hour = hour(lat, lng, midnight + h * 3600L, offsetSeconds);
            max = Math.max(max, hour.getDouble("temperature"));
            min = Math.min(min, hour.getDouble("temperature"));
            apparentMax = Math.max(apparentMax, hour.getDouble("apparentTemperature"));
            cloud += hour.getDouble("cloudCover") / 24;
            humidity += hour.getDouble("humidity") / 24;
            pressure += hour.getDouble("pressure") / 24;
            wind += hour.getDouble("windSpeed") / 24;
            dew += hour.getDouble("dewPoint") / 24;
            ozone += hour.getDouble("ozone") / 24;
            probability = Math.max(probability, hour.getDouble("precipProbability"));
            intensity += hour.getDouble("precipIntensity") / 24;
            uv = Math.max(uv, hour.getInt("uvIndex"));
        }
        long noon = midnight + 12 * 3600L;
        double declination = declination(noon);
        double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        double halfDay = Math.acos(clamp(cosHour, -1, 1)) / Math.PI * 12;
        long solarNoon = midnight + (long) ((12 - (lng / 15 - offsetSeconds / 3600.0)) * 3600);
        double mean = (max + min) / 2;
        String[] sky = sky(cloud, probability, mean, wind, humidity, true);
        JSONObject o = new JSONObject()
                .put("time", midnight)
                .put("summary", sky[0] + " throughout the day.")
                .put("icon", sky[1])
                .put("sunriseTime", solarNoon - (long) (halfDay * 3600))
                .put("sunsetTime", solarNoon + (long) (halfDay * 3600))
                .put("moonPhase", round(moonPhase(noon), 2))
                .put("precipIntensity", round(intensity, 4))
                .put("precipProbability", round(probability, 2))
                .put("temperatureMax", round(max, 2))
                .put("temperatureMin", round(min, 2))
                .put("apparentTemperatureMax", round(apparentMax, 2))
                .put("dewPoint", round(dew, 2))
                .put("humidity", round(humidity, 2))
                .put("pressure", round(pressure, 1))
                .put("windSpeed", round(wind, 2))
                .put("windBearing", (int) (noise(lat, lng, midnight / 86400.0, 5) * 360))
                .put("cloudCover", round(cloud, 2))
                .put("uvIndex", uv)
                .put("ozone", round(ozone, 1));
        if (probability > 0) o.put("precipType", precipType(mean));
        return o;
    }

    /** °F: warm at the equator, cold at the poles, summer by hemisphere, warmest mid-afternoon. */
    static double temperature(double lat, double lng, long time, double localHour) {
        double dayOfYear = Math.floorMod(time, 31557600L) / 86400.0;
        double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25) * Math.signum(lat);
        double base = 82 - 0.75 * Math.abs(lat);
        double seasonal = 0.45 * Math.abs(lat) * season;
        double daily = 8 * Math.sin(2 * Math.PI * (localHour - 9) / 24);
        return base + seasonal + daily + 8 * (noise(lat, lng, time / 3600.0 / 24, 7) - 0.5);
    }

    static double apparent(double temperature, double windSpeed) {
        if (temperature <= 50 && windSpeed > 3) {
            double v = Math.pow(windSpeed, 0.16);
            return 35.74 + 0.6215 * temperature - 35.75 * v + 0.4275 * temperature * v;
        }
        return temperature;
    }

    static String precipType(double temperature) {
        return temperature <= 32 ? "snow" : temperature <= 36 ? "sleet" : "rain";
    }

    static String[] sky(double cloud, double precipProbability, double temperature, double windSpeed,
                        double humidity, boolean daylight) {
        if (precipProbability >= 0.5) {
            String type = precipType(temperature);
            return new String[]{type.equals("rain") ? (precipProbability > 0.8 ? "Rain" : "Light Rain")
                    : type.equals("snow") ? "Snow" : "Sleet", type};
        }
        if (windSpeed > 20) return new String[]{"Windy", "wind"};
        if (humidity > 0.9 && cloud < 0.4) return new String[]{"Foggy", "fog"};
        if (cloud < 0.2) return new String[]{"Clear", daylight ? "clear-day" : "clear-night"};
        if (cloud < 0.75) {
            return new String[]{cloud < 0.5 ? "Partly Cloudy" : "Mostly Cloudy",
                    daylight ? "partly-cloudy-day" : "partly-cloudy-night"};
        }
        return new String[]{"Overcast", "cloudy"};
    }

    static double declination(long time) {
        double dayOfYear = Math.floorMod(time, 31557600L) / 86400.0;
        return Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365.25);
    }

    static double solarElevation(double lat, long time, double localHour) {
        double hourAngle = Math.toRadians(15 * (localHour - 12));
        double phi = Math.toRadians(lat), delta = declination(time);
        return Math.asin(Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle));
    }

    /** 0 new moon, 0.5 full moon; from the new moon of 2000-01-06 18:14 UTC. */
    static double moonPhase(long time) {
        double days = (time - 947182440L) / 86400.0;
        double phase = days / 29.530588853;
        return phase - Math.floor(phase);
    }

    /** Smooth value noise in 0..1 over x, different for each place and channel. */
    static double noise(double lat, double lng, double x, int channel) {
        long k = (long) Math.floor(x);
        double f = x - k;
        double a = hash(lat, lng, k, channel), b = hash(lat, lng, k + 1, channel);
        double s = f * f * (3 - 2 * f);
        return a + (b - a) * s;
    }

    private static double hash(double lat, double lng, long k, int channel) {
        long h = Math.round(lat * 100) * 73856093L ^ Math.round(lng * 100) * 19349663L ^ k * 83492791L ^ channel * 2654435761L;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static double round(double v, int places) {
        double scale = Math.pow(10, places);
        return Math.round(v * scale) / scale;
    }

    /** The raw value of name in a query (a=1&b=2); for request= everything after it. */
    static String rawParameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return null;
    }
}

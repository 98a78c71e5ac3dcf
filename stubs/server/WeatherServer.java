/*
 * Stand-in for the web services the app calls: the weather forecast, IP location and geocoding (forward and
 * reverse). A small HTTP server on this machine; the app reaches it through the string resource api_base_url.
 * Every answer is computed from the request (coordinates, time, the caller's address, a place name), the places
 * file places.csv and the IP-range table ip-ranges.csv that ship next to this class. Nothing is canned.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in web server. Endpoints (GET, JSON): {@code forecast?lat=&lng=&time=}, {@code iplocation},
 * {@code geocode/reverse?lat=&lng=}, {@code geocode/search?address=}. Bad parameters answer 400, unknown
 * things 404, each with {@code {"error": "..."}}.
 */
public final class WeatherServer {

    /** Default port of the start command; the app's api_base_url names it. */
    public static final int DEFAULT_PORT = 8765;

    /** Forecasts within this distance of a known place use that place's time zone. */
    private static final double ZONE_RADIUS_KM = 300;

    /** A row of places.csv. */
    static final class Place {
        final String name, region, country, code, zone;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            code = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            zone = f[6];
        }

        String formatted() {
            return name + ", " + region + ", " + country;
        }
    }

    /** A row of ip-ranges.csv: an IPv4 network and the place it is located at. */
    private static final class IpRange {
        final long network, mask;
        final Place place;

        IpRange(long network, int bits, Place place) {
            this.mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            this.network = network & mask;
            this.place = place;
        }
    }

    private final List<Place> places = new ArrayList<>();
    private final List<IpRange> ranges = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private WeatherServer(int port, Path dataDir) throws IOException {
        Map<String, Place> byName = new HashMap<>();
        for (String[] f : readCsv("places.csv", dataDir)) {
            Place p = new Place(f);
            places.add(p);
            byName.put(p.name, p);
        }
        for (String[] f : readCsv("ip-ranges.csv", dataDir)) {
            String[] cidr = f[0].split("/");
            Place p = byName.get(f[1]);
            if (p == null) throw new IllegalStateException("ip-ranges.csv names an unknown place: " + f[1]);
            ranges.add(new IpRange(ipv4(InetAddress.getByName(cidr[0])), Integer.parseInt(cidr[1]), p));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "weather-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at {@code port} (0 = any free port), data files found as {@link #readCsv} says. */
    public static WeatherServer start(int port) {
        return start(port, null);
    }

    /** Starts a server reading places.csv and ip-ranges.csv from {@code dataDir} (null = look them up). */
    public static WeatherServer start(int port, Path dataDir) {
        try {
            return new WeatherServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("weather server could not start on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server until killed: {@code [port [dataDir]]}, port 8765 by default. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        WeatherServer s = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Weather stand-in server on http://127.0.0.1:" + s.getPort() + "/");
    }

    /**
     * Reads a data file, looking in: {@code dataDir}; the directory of system property weather.server.dir;
     * stubs/server under the working directory (the project dir); stubs/server under a parent of the directory
     * this class was loaded from (target/classes); the class's package resource (server/NAME on the classpath).
     * Blank lines and lines starting with '#' are skipped.
     */
    private static List<String[]> readCsv(String name, Path dataDir) throws IOException {
        List<Path> candidates = new ArrayList<>();
        if (dataDir != null) candidates.add(dataDir.resolve(name));
        String prop = System.getProperty("weather.server.dir");
        if (prop != null) candidates.add(Paths.get(prop, name));
        candidates.add(Paths.get("stubs", "server", name));
        try {
            Path p = Paths.get(WeatherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 4 && p != null; i++, p = p.getParent()) {
                candidates.add(p.resolve("stubs").resolve("server").resolve(name));
            }
        } catch (Exception ignored) {
            // No code source: the classpath resource below is the last resort.
        }
        String text = null;
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) {
                text = Files.readString(p, StandardCharsets.UTF_8);
                break;
            }
        }
        if (text == null) {
            try (InputStream in = WeatherServer.class.getResourceAsStream(name)) {
                if (in == null) throw new IOException(name + " not found (looked in " + candidates + " and the classpath)");
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\s*,\\s*"));
        }
        return rows;
    }

    // ---------------------------------------------------------------------------------------------------- HTTP

    /** An answer with its HTTP status. */
    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return new Reply(status, o);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            if (!"GET".equals(ex.getRequestMethod())) throw Reply.error(405, "only GET is served");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            switch (path) {
                case "/forecast":
                    body = forecast(number(q, "lat", -90, 90), number(q, "lng", -180, 180), time(q));
                    break;
                case "/iplocation":
                    body = ipLocation(q.containsKey("ip") ? q.get("ip") : ex.getRemoteAddress().getAddress().getHostAddress());
                    break;
                case "/geocode/reverse":
                    // Reverse geocoding here gives exactly one result, the nearest row of
                    // places.csv however far away, so it never answers ZERO_RESULTS. The Google
                    // Geocoding API can instead list several results for a point, from street
                    // address up to country, and answers ZERO_RESULTS where it finds no address.
                    body = geocode(List.of(nearest(number(q, "lat", -90, 90), number(q, "lng", -180, 180))));
                    break;
                case "/geocode/search":
                    body = geocode(search(q.get("address")));
                    break;
                default:
                    throw Reply.error(404, "no such endpoint: " + path);
            }
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (RuntimeException e) {
            status = 500;
            body = Reply.error(500, String.valueOf(e)).body;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static double number(Map<String, String> q, String key, double min, double max) throws Reply {
        try {
            double v = Double.parseDouble(q.get(key).trim());
            if (v >= min && v <= max) return v;
        } catch (RuntimeException ignored) {
            // Missing or not a number: a bad parameter like one out of range.
        }
        throw Reply.error(400, "parameter " + key + " must be a number in [" + min + ", " + max + "]");
    }

    /** The {@code time} parameter in epoch seconds; missing or 0 means now. */
    private static long time(Map<String, String> q) throws Reply {
        String s = q.get("time");
        try {
            long t = s == null || s.isEmpty() ? 0 : Long.parseLong(s.trim());
            if (t >= 0) return t == 0 ? System.currentTimeMillis() / 1000 : t;
        } catch (NumberFormatException ignored) {
            // Falls through to the 400 below.
        }
        throw Reply.error(400, "parameter time must be epoch seconds (0 = now)");
    }

    // -------------------------------------------------------------------------------- places and IP location

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private Place nearest(double lat, double lng) {
        Place best = places.get(0);
        for (Place p : places) {
            if (distanceKm(lat, lng, p.lat, p.lng) < distanceKm(lat, lng, best.lat, best.lng)) best = p;
        }
        return best;
    }

    /** Lower case without accents, so "sao" finds "São Paulo". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private List<Place> search(String address) throws Reply {
        // A missing or blank address answers HTTP 400 with an error body. The Google Geocoding API
        // instead reports a missing address as status INVALID_REQUEST inside its JSON answer.
        if (address == null || address.trim().isEmpty()) throw Reply.error(400, "parameter address is required");
        String needle = fold(address.trim());
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            // Search is a folded substring match over the place names and formatted names of
            // places.csv, so only those places can be found and a street address finds nothing.
            // The Google Geocoding API resolves free-form addresses.
            if (fold(p.name).contains(needle) || fold(p.formatted()).contains(needle)) found.add(p);
        }
        return found;
    }

    /** Geocoding answer (Google-like) listing {@code found}; none is ZERO_RESULTS. */
    private static JsonObject geocode(List<Place> found) {
        JsonObject o = new JsonObject();
        o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        for (Place p : found) {
            JsonObject r = new JsonObject();
            r.addProperty("formatted_address", p.formatted());
            JsonArray comps = new JsonArray();
            comps.add(component(p.name, p.name, "locality"));
            comps.add(component(p.region, p.region, "administrative_area_level_1"));
            comps.add(component(p.country, p.code, "country"));
            r.add("address_components", comps);
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", p.lat);
            loc.addProperty("lng", p.lng);
            // Each result carries only the location under geometry. The Google Geocoding API's
            // results also carry location_type, a viewport, a place_id and a types list, which are
            // absent here.
            JsonObject geometry = new JsonObject();
            geometry.add("location", loc);
            r.add("geometry", geometry);
            results.add(r);
        }
        o.add("results", results);
        return o;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        if (!"country".equals(type)) types.add("political");
        c.add("types", types);
        return c;
    }

    private static long ipv4(InetAddress a) {
        byte[] b = a.isLoopbackAddress() ? new byte[] {127, 0, 0, 1} : a.getAddress();
        if (b.length != 4) return -1;
        return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
    }

    /** Locates {@code ip} (the caller's address, or the ip parameter) in the IP-range table. */
    private JsonObject ipLocation(String ip) throws Reply {
        long value;
        try {
            value = ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") || ip.contains(":") ? ipv4(InetAddress.getByName(ip)) : -1;
        } catch (IOException e) {
            value = -1;
        }
        if (value < 0 && !ip.contains(":")) throw Reply.error(400, "not an IP address: " + ip);
        for (IpRange r : ranges) {
            if (value >= 0 && (value & r.mask) == r.network) {
                JsonObject o = new JsonObject();
                o.addProperty("ip", ip);
                o.addProperty("city", r.place.name);
                o.addProperty("country", r.place.country);
                o.addProperty("country_code", r.place.code);
                o.addProperty("latitude", r.place.lat);
                o.addProperty("longitude", r.place.lng);
                return o;
            }
        }
        throw Reply.error(404, "no location known for " + ip);
    }

    // ------------------------------------------------------------------------------------------------ forecast

    /** Forecast for a point at time {@code t} (epoch seconds): currently, 49 hours and 8 days. */
    private JsonObject forecast(double lat, double lng, long t) {
        Place near = nearest(lat, lng);
        int offsetSec;
        String zone;
        // A point within ZONE_RADIUS_KM of its nearest place takes that place's zone, even across
        // a real zone border. A farther point gets a whole-hour zone from longitude alone: lng 75
        // gives h = 5, zone Etc/GMT-5 (the Etc convention flips the sign) and offset 5. A real
        // forecast service reports the zone that actually holds the point, including half- and
        // quarter-hour offsets.
        if (distanceKm(lat, lng, near.lat, near.lng) <= ZONE_RADIUS_KM) {
            zone = near.zone;
            offsetSec = TimeZone.getTimeZone(zone).getOffset(t * 1000L) / 1000;
        } else {
            int h = (int) Math.round(lng / 15);
            zone = h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
            offsetSec = h * 3600;
        }
        Climate c = new Climate(lat, lng);
        JsonObject o = new JsonObject();
        o.addProperty("latitude", Double.toString(lat));
        o.addProperty("longitude", Double.toString(lng));
        o.addProperty("timezone", zone);
        o.addProperty("offset", new java.math.BigDecimal(offsetSec).divide(java.math.BigDecimal.valueOf(3600), 4,
                java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        o.add("currently", c.at(t).json());

        JsonArray hours = new JsonArray();
        List<String> hourIcons = new ArrayList<>();
        long firstHour = Math.floorDiv(t + offsetSec, 3600) * 3600 - offsetSec;
        for (int i = 0; i < 49; i++) {
            Sample s = c.at(firstHour + i * 3600L);
            hours.add(s.json());
            hourIcons.add(s.icon);
        }
        o.add("hourly", block(hours, hourIcons));

        JsonArray days = new JsonArray();
        List<String> dayIcons = new ArrayList<>();
        long firstDay = Math.floorDiv(t + offsetSec, 86400) * 86400 - offsetSec;
        for (int d = 0; d < 8; d++) {
            JsonObject day = c.day(firstDay + d * 86400L, offsetSec);
            days.add(day);
            dayIcons.add(day.get("icon").getAsString());
        }
        o.add("daily", block(days, dayIcons));
        return o;
    }

    /** A data block: its data, the most frequent icon and that icon's summary. */
    private static JsonObject block(JsonArray data, List<String> icons) {
        Map<String, Integer> counts = new HashMap<>();
        String top = icons.get(0);
        for (String i : icons) {
            counts.merge(i, 1, Integer::sum);
            if (counts.get(i) > counts.get(top)) top = i;
        }
        JsonObject o = new JsonObject();
        // The summary is always built with intensity 0.05 and cloud 0.9, whatever the block's
        // data. A block therefore reads Rain, Snow, Sleet, Windy, Foggy, Mostly Cloudy, Partly
        // Cloudy or Clear, never Light, Heavy or Overcast. Dark Sky's block summaries are whole
        // sentences instead.
        o.addProperty("summary", summary(top, 0.05, 0.9));
        o.addProperty("icon", top);
        o.add("data", data);
        return o;
    }

    /** Short, Dark Sky-like summary text of an icon. */
    private static String summary(String icon, double intensity, double cloud) {
        switch (icon) {
            case "rain":
            case "snow":
            case "sleet":
                String kind = Character.toUpperCase(icon.charAt(0)) + icon.substring(1);
                return intensity < 0.02 ? "Light " + kind : intensity < 0.1 ? kind : "Heavy " + kind;
            case "wind": return "Windy";
            case "fog": return "Foggy";
            case "cloudy": return cloud >= 0.92 ? "Overcast" : "Mostly Cloudy";
            case "partly-cloudy-day":
            case "partly-cloudy-night": return "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Weather at one moment. */
    private static final class Sample {
        long time;
        String icon, summary, precipType;
        double temperature, apparent, dewPoint, humidity, pressure, windSpeed, cloud, precipIntensity, precipProb;
        int windBearing, uvIndex;

        /**
         * Dark Sky's data points also carry fields such as visibility, ozone and windGust, which
         * are absent here. Dark Sky leaves out precipType when precipIntensity is zero, while here
         * it is always set, even on a dry hour.
         */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("time", time);
            o.addProperty("summary", summary);
            o.addProperty("icon", icon);
            o.addProperty("precipIntensity", round(precipIntensity, 4));
            o.addProperty("precipProbability", round(precipProb, 2));
            o.addProperty("precipType", precipType);
            o.addProperty("temperature", round(temperature, 2));
            o.addProperty("apparentTemperature", round(apparent, 2));
            o.addProperty("dewPoint", round(dewPoint, 2));
            o.addProperty("humidity", round(humidity, 2));
            o.addProperty("pressure", round(pressure, 1));
            o.addProperty("windSpeed", round(windSpeed, 2));
            o.addProperty("windBearing", windBearing);
            o.addProperty("cloudCover", round(cloud, 2));
            o.addProperty("uvIndex", uvIndex);
            return o;
        }
    }

    /**
     * The weather model of one point: climate from latitude and season, the sun from latitude, day of year and
     * longitude, and weather systems as smooth deterministic noise seeded by the coordinates.
     */
    private static final class Climate {
        final double lat, lng, phi, wetness, climateShift;
        final long seed;

        Climate(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            phi = Math.toRadians(lat);
            seed = Math.round(lat * 10) * 100_003L + Math.round(lng * 10);
            long region = Math.round(lat) * 1_009L + Math.round(lng);
            wetness = clamp(hash(region, 1, 0) * 0.8 + 0.3 * Math.exp(-Math.pow(lat / 15, 2)), 0, 1);
            climateShift = (hash(region, 2, 0) - 0.5) * 8;
        }

        /** SplitMix64-style hash of three numbers to [0, 1). */
        static double hash(long a, long b, long c) {
            long z = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
        }

        /** Smooth noise in [0, 1) of channel {@code ch} over time {@code t}, changing over about {@code hours}. */
        double noise(int ch, long t, double hours) {
            double x = t / (hours * 3600), y = x * 3;
            return 0.65 * smooth(ch, x) + 0.35 * smooth(ch + 100, y);
        }

        private double smooth(int ch, double x) {
            long i = (long) Math.floor(x);
            double f = (1 - Math.cos(Math.PI * (x - i))) / 2;
            double a = hash(seed, ch, i), b = hash(seed, ch, i + 1);
            return a + (b - a) * f;
        }

        /** Day of year (fractional, UTC). */
        static double dayOfYear(long t) {
            return LocalDate.ofEpochDay(Math.floorDiv(t, 86400)).getDayOfYear() + Math.floorMod(t, 86400) / 86400.0;
        }

        static double declination(double doy) {
            return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 81) / 365.0);
        }

        /** Equation of time, minutes. */
        static double equationOfTime(double doy) {
            double b = 2 * Math.PI * (doy - 81) / 364.0;
            return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        }

        /** Local solar time in hours [0, 24). */
        double solarHour(long t) {
            return Math.floorMod(t, 86400) / 3600.0 + lng / 15 + equationOfTime(dayOfYear(t)) / 60 + 48;
        }

        Sample at(long t) {
            Sample s = new Sample();
            s.time = t;
            double doy = dayOfYear(t), decl = declination(doy), hour = solarHour(t) % 24;
            double sinElev = Math.sin(phi) * Math.sin(decl)
                    + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (hour - 12)));
            double season = Math.cos(2 * Math.PI * (doy - 200) / 365.25) * Math.signum(lat);
            double diurnal = Math.cos(2 * Math.PI * (hour - 15) / 24);

            s.cloud = clamp(1.3 * noise(1, t, 20) - 0.4 + 0.45 * wetness, 0, 1);
            s.temperature = 80 - 0.0125 * lat * lat + climateShift + 0.33 * Math.abs(lat) * season
                    + 16 * (noise(2, t, 60) - 0.5) + (10 - 6 * s.cloud) * diurnal;
            s.humidity = clamp(0.3 + 0.3 * wetness + 0.35 * s.cloud + 0.2 * (noise(3, t, 12) - 0.5) - 0.1 * diurnal,
                    0.08, 1);
            double tc = (s.temperature - 32) / 1.8;
            double g = Math.log(s.humidity) + 17.62 * tc / (243.12 + tc);
            s.dewPoint = 243.12 * g / (17.62 - g) * 1.8 + 32;
            s.precipProb = clamp((s.cloud - 0.55) / 0.45, 0, 1) * (0.4 + 0.6 * s.humidity);
            s.precipIntensity = s.precipProb >= 0.45 ? (s.precipProb - 0.4) * 0.25 * (0.5 + noise(4, t, 3)) : 0;
            s.precipType = s.temperature <= 31 ? "snow" : s.temperature <= 35 ? "sleet" : "rain";
            s.pressure = 1013 + 24 * (noise(5, t, 72) - 0.5) - 10 * (s.cloud - 0.5);
            s.windSpeed = 2 + 18 * Math.pow(noise(6, t, 16), 1.5) + 6 * Math.abs(lat) / 90 + 4 * s.cloud;
            s.windBearing = (int) (360 * noise(7, t, 30)) % 360;
            s.uvIndex = sinElev > 0 ? (int) Math.round(12.5 * Math.pow(sinElev, 1.3) * (1 - 0.75 * s.cloud)) : 0;

            double v = s.windSpeed, temp = s.temperature, rh = s.humidity * 100;
            if (temp <= 50 && v >= 3) {
                s.apparent = 35.74 + 0.6215 * temp - 35.75 * Math.pow(v, 0.16) + 0.4275 * temp * Math.pow(v, 0.16);
            } else if (temp >= 80) {
                s.apparent = -42.379 + 2.04901523 * temp + 10.14333127 * rh - 0.22475541 * temp * rh
                        - 0.00683783 * temp * temp - 0.05481717 * rh * rh + 0.00122874 * temp * temp * rh
                        + 0.00085282 * temp * rh * rh - 0.00000199 * temp * temp * rh * rh;
            } else {
                s.apparent = temp;
            }

            boolean day = sinElev > Math.sin(Math.toRadians(-0.833));
            if (s.precipIntensity >= 0.005) s.icon = s.precipType;
            else if (s.windSpeed >= 24) s.icon = "wind";
            else if (s.humidity >= 0.93 && s.cloud >= 0.5 && s.windSpeed < 8) s.icon = "fog";
            else if (s.cloud >= 0.8) s.icon = "cloudy";
            else if (s.cloud >= 0.3) s.icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
            else s.icon = day ? "clear-day" : "clear-night";
            s.summary = summary(s.icon, s.precipIntensity, s.cloud);
            return s;
        }

        /** One day from local midnight {@code start}: extremes and means of its 24 hours, sunrise and sunset. */
        JsonObject day(long start, int offsetSec) {
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, hum = 0, pres = 0, wind = 0, cloud = 0;
            double prob = 0, peak = 0;
            int uv = 0, wet = 0, fog = 0, bearing = 0;
            String type = "rain";
            for (int h = 0; h < 24; h++) {
                Sample s = at(start + h * 3600L);
                min = Math.min(min, s.temperature);
                max = Math.max(max, s.temperature);
                hum += s.humidity / 24;
                pres += s.pressure / 24;
                wind += s.windSpeed / 24;
                cloud += s.cloud / 24;
                uv = Math.max(uv, s.uvIndex);
                if (s.precipIntensity >= 0.005) wet++;
                if ("fog".equals(s.icon)) fog++;
                if (h == 12) bearing = s.windBearing;
                if (s.precipProb > prob) {
                    prob = s.precipProb;
                    type = s.precipType;
                }
                peak = Math.max(peak, s.precipIntensity);
            }
            String icon = wet >= 2 ? type : wind >= 20 ? "wind" : fog >= 6 ? "fog"
                    : cloud >= 0.75 ? "cloudy" : cloud >= 0.3 ? "partly-cloudy-day" : "clear-day";

            // Sunrise and sunset of the local date: solar noon, then the hour angle of the sun at -0.833 degrees.
            double doy = LocalDate.ofEpochDay(Math.floorDiv(start + offsetSec, 86400)).getDayOfYear() + 0.5;
            double decl = declination(doy);
            long noon = Math.floorDiv(start + offsetSec, 86400) * 86400
                    + Math.round((12 - lng / 15 - equationOfTime(doy) / 60) * 3600);
            double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl))
                    / (Math.cos(phi) * Math.cos(decl));
            long half = cosH <= -1 ? 43199 : cosH >= 1 ? 0 : Math.round(Math.toDegrees(Math.acos(cosH)) / 15 * 3600);

            // Daily points here lack many of Dark Sky's daily fields, such as moonPhase,
            // temperatureHigh and temperatureLow, precipIntensityMax and the apparent-temperature
            // extremes. Unlike Dark Sky, precipType is set even on a dry day.
            JsonObject o = new JsonObject();
            o.addProperty("time", start);
            o.addProperty("summary", summary(icon, peak, cloud));
            o.addProperty("icon", icon);
            o.addProperty("sunriseTime", noon - half);
            o.addProperty("sunsetTime", noon + half);
            o.addProperty("temperatureMin", round(min, 2));
            o.addProperty("temperatureMax", round(max, 2));
            o.addProperty("humidity", round(hum, 2));
            o.addProperty("pressure", round(pres, 1));
            o.addProperty("windSpeed", round(wind, 2));
            o.addProperty("windBearing", bearing);
            o.addProperty("precipProbability", round(prob, 2));
            o.addProperty("precipType", type);
            o.addProperty("uvIndex", uv);
            o.addProperty("cloudCover", round(cloud, 2));
            return o;
        }
    }
}

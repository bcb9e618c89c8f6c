// Stand-in for the servers the app talks to, which can't be reached here: the radio-browser
// directory API, the update server and the radio streams, all over HTTPS on one port.
// Run: java StubServer.java KEYSTORE.p12 PASSWORD STATIONS.json STREAMS_DIR UPDATE.apk
//   /json/stations/bycountrycodeexact/{code}  stations of that country code from STATIONS.json,
//       with hidebroken, order, reverse and limit applied
//   /updates.php?program=wo-radio              the update manifest built from UPDATE.apk
//   /download.php?program=wo-radio&version=V   UPDATE.apk, when V is its version
//   /streams/NAME                              a WAV file of STREAMS_DIR; with "Icy-MetaData: 1"
//       the lines of NAME.txt are sent as ICY StreamTitle, each for an equal part of the file
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int METAINT = 8000;
    static Path stations, streams, apk;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        stations = Path.of(args[2]);
        streams = Path.of(args[3]);
        apk = Path.of(args[4]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stub server ready");
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/json/stations/bycountrycodeexact/")) {
                send(exchange, 200, "application/json", directory(path.substring(34), query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/updates.php") && query.equals(Map.of("program", "wo-radio"))) {
                send(exchange, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download.php") && query.equals(Map.of("program", "wo-radio", "version", apkVersion()))) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else if (path.startsWith("/streams/") && Files.isRegularFile(streams.resolve(path.substring(9)))) {
                stream(exchange, streams.resolve(path.substring(9)));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("Stub server: " + e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The station objects of the JSON array, kept as their own text, filtered and ordered as asked. */
    static String directory(String code, Map<String, String> query) throws IOException {
        List<String> kept = new ArrayList<>();
        for (String station : objects(Files.readString(stations))) {
            if (!code.equalsIgnoreCase(field(station, "countrycode"))) continue;
            if ("true".equals(query.get("hidebroken")) && List.of("0", "false").contains(field(station, "lastcheckok"))) continue;
            kept.add(station);
        }
        String order = query.getOrDefault("order", "name");
        // Only votes sorts as a number. clickcount or bitrate sort as text, so "10" comes before
        // "9", and random, which no station has as a field, keeps the file's order; radio-browser
        // sorts these numerically or at random.
        Comparator<String> by = order.equals("votes")
            ? Comparator.comparingLong(s -> Long.parseLong(Objects.requireNonNullElse(field(s, "votes"), "0")))
            : Comparator.comparing(s -> Objects.requireNonNullElse(field(s, order), ""));
        kept.sort("true".equals(query.get("reverse")) ? by.reversed() : by);
        // offset and any parameter not read above are ignored, where radio-browser applies them.
        int limit = Integer.parseInt(query.getOrDefault("limit", "100000"));
        return "[" + String.join(",", kept.subList(0, Math.min(limit, kept.size()))) + "]";
    }

    /** Splits a JSON array of flat objects into the objects' texts. */
    static List<String> objects(String json) {
        List<String> found = new ArrayList<>();
        int depth = 0, start = 0;
        boolean text = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (text) {
                if (c == '\\') i++;
                else if (c == '"') text = false;
            } else if (c == '"') {
                text = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                found.add(json.substring(start, i + 1));
            }
        }
        return found;
    }

    /** A field of a flat JSON object as text: a string's content, or a number or literal as written. */
    static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(object);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    static String apkVersion() throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("versionName='([^']*)'").matcher(badging);
        if (!m.find()) throw new IOException("No versionName in " + apk);
        return m.group(1);
    }

    static String manifest() throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b));
        String version = apkVersion();
        return "{\"schema_version\":2,\"id\":\"wo-radio\",\"available\":true,\"version\":\"" + version + "\","
            + "\"download_url\":\"https://updates.example/download.php?program=wo-radio&version=" + version + "\","
            + "\"size\":" + bytes.length + ",\"sha256\":\"" + sha256 + "\"}";
    }

    static void stream(HttpExchange exchange, Path file) throws IOException {
        byte[] audio = Files.readAllBytes(file);
        Path titleFile = Path.of(file + ".txt");
        List<String> titles = Files.isRegularFile(titleFile) ? Files.readAllLines(titleFile) : List.of();
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) && !titles.isEmpty();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        // Length 0 sends the body chunked. The stream ends after one pass through the file, where
        // a radio stream goes on.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        if (!icy) {
            out.write(audio);
            return;
        }
        int blocks = (audio.length + METAINT - 1) / METAINT;
        for (int block = 0; block < blocks; block++) {
            out.write(audio, block * METAINT, Math.min(METAINT, audio.length - block * METAINT));
            byte[] meta = ("StreamTitle='" + titles.get(block * titles.size() / blocks) + "';").getBytes(StandardCharsets.UTF_8);
            int length = (meta.length + 15) / 16;
            out.write(length);
            out.write(Arrays.copyOf(meta, length * 16));
        }
    }
}

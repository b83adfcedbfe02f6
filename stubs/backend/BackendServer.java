// Stand-in for the organisation's server that the app signs in to, syncs from and uploads to; run from the project root: java stubs/backend/BackendServer.java [port]
// It speaks HTTPS with the self-signed certificate of stubs/backend/backend.p12 (password "backend"), which the tests trust.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves the accounts, patients and users of stubs/backend/data.json and takes the app's vital-sign records. */
public class BackendServer {
    static final Map<String, String> passwords = new HashMap<>();
    static List<Object> patients, users;
    static final Set<String> patientIds = new HashSet<>(), userIds = new HashSet<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Object> records = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(Path.of("stubs/backend/data.json")));
        for (Object a : (List<Object>) data.get("accounts")) {
            Map<String, Object> account = (Map<String, Object>) a;
            passwords.put((String) account.get("username"), (String) account.get("password"));
        }
        patients = (List<Object>) data.get("patients");
        users = (List<Object>) data.get("users");
        for (Object p : patients) patientIds.add(String.valueOf(((Map<String, Object>) p).get("_id")));
        for (Object u : users) userIds.add(String.valueOf(((Map<String, Object>) u).get("_id")));

        char[] password = "backend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend/backend.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in on port " + port + ": " + passwords.size() + " accounts, "
                + patients.size() + " patients, " + users.size() + " users");
    }

    static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int code;
        try {
            switch (route) {
                case "POST /api/jwt/auth/login": code = login(ex); break;
                case "GET /api/patient": code = authorized(ex) ? send(ex, 200, Json.write(patients)) : send(ex, 401, ""); break;
                case "GET /api/users": code = authorized(ex) ? send(ex, 200, Json.write(users)) : send(ex, 401, ""); break;
                case "POST /api/myvitalsign/devices/app": code = upload(ex); break;
                case "GET /api/myvitalsign/app/logo": code = send(ex, 200, ""); break;
                default: code = send(ex, 404, "");
            }
        } catch (RuntimeException e) {
            code = send(ex, 400, "");
        } finally {
            ex.close();
        }
        System.out.println(route + " -> " + code);
    }

    static int login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String password = passwords.get(form.get("username"));
        if (password == null || !password.equals(form.get("password"))) return send(ex, 401, "");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.add(token);
        return send(ex, 200, Json.write(Map.of("token", token)));
    }

    @SuppressWarnings("unchecked")
    static int upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return send(ex, 401, "");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) return send(ex, 415, "");
        List<Object> answer = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(body(ex))) {
            Map<String, Object> record = (Map<String, Object>) o;
            Object uuid = record.get("uuid");
            boolean known = uuid instanceof String && patientIds.contains(String.valueOf(record.get("patient")))
                    && userIds.contains(String.valueOf(record.get("user")));
            if (known) records.put((String) uuid, record);
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("uuid", uuid);
            status.put("status", known);
            answer.add(status);
        }
        System.out.println("records kept: " + records.size());
        return send(ex, 200, Json.write(answer));
    }

    static boolean authorized(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return token != null && tokens.contains(token);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static int send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return code;
    }

    /** Just enough JSON: objects become maps, arrays lists, numbers BigDecimal. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json json = new Json(s);
            Object value = json.value();
            json.ws();
            if (json.i != s.length()) throw new IllegalArgumentException("text after JSON value at " + json.i);
            return value;
        }

        Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                ws();
                if (peek() == '}') { i++; return map; }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                    if (peek() != ',') { expect('}'); return map; }
                    i++;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (peek() == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    ws();
                    if (peek() != ',') { expect(']'); return list; }
                    i++;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return new BigDecimal(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        char peek() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        @SuppressWarnings("unchecked")
        static String write(Object v) {
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            StringBuilder b = new StringBuilder();
            if (v instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                    b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (v instanceof List) {
                for (Object o : (List<Object>) v) b.append(b.length() == 0 ? "[" : ",").append(write(o));
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            return String.valueOf(v);
        }
    }
}

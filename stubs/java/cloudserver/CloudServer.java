// Stand-in for the cloud scan server the scansdk talks to (not reachable here): answers
// v3/security/scan and v1/security/viruses from a signature data file, checking each request's
// sign with the shared app secret. Run alone: java cloudserver.CloudServer [settings.properties].
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    private final int port;
    private final String secret;
    private final File dataFile;
    private HttpServer server;

    public CloudServer(int port, String secret, File dataFile) {
        this.port = port;
        this.secret = secret;
        this.dataFile = dataFile;
    }

    /** Settings: port, secret and data (the signature file, relative to the settings file). */
    public static void main(String[] args) throws IOException {
        File settings = new File(args.length > 0 ? args[0] : "stubs/cloudserver/server.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            p.load(in);
        }
        File data = settings.getAbsoluteFile().toPath().resolveSibling(p.getProperty("data")).toFile();
        new CloudServer(Integer.parseInt(p.getProperty("port")), p.getProperty("secret"), data).start();
        System.out.println("cloud server on 127.0.0.1:" + p.getProperty("port") + ", data " + data);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/security/scan", exchange -> answer(exchange, true));
        server.createContext("/v1/security/viruses", exchange -> answer(exchange, false));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean scan) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Map<String, String> query = query(exchange.getRequestURI());
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String param;
            if (scan) {
                param = "ecd=1param=" + new JSONObject(crypt(Cipher.DECRYPT_MODE, request)).getString("param");
            } else {
                param = request;
            }
            String sign = md5(query.get("appkey") + query.get("timestamp") + param + secret);
            if (!sign.equals(query.get("sign"))) {
                status = 403;
                body = "bad sign".getBytes(StandardCharsets.UTF_8);
            } else if (scan) {
                body = crypt(Cipher.ENCRYPT_MODE, scan(new JSONObject(param.substring("ecd=1param=".length()))))
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                JSONArray names = new JSONArray(param.substring("names=".length()));
                body = new JSONObject().put("viruses", viruses(names, load())).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (status == 200 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** param: signature SHA-1 → [[package, md5, versionCode, versionName], …]. */
    private String scan(JSONObject param) throws Exception {
        Map<String, String[]> data = load();
        JSONArray answers = new JSONArray();
        JSONArray names = new JSONArray();
        Set<String> seen = new LinkedHashSet<String>();
        for (Iterator<String> sigs = param.keys(); sigs.hasNext(); ) {
            JSONArray packs = param.getJSONArray(sigs.next());
            for (int i = 0; i < packs.length(); i++) {
                String md5 = packs.getJSONArray(i).getString(1);
                String[] app = data.get("app\t" + md5);
                if (app == null || !seen.add(md5)) {
                    continue;
                }
                JSONArray appNames = list(app[3]);
                answers.put(new JSONObject().put("apk_md5", md5).put("level", Integer.parseInt(app[2]))
                        .put("names", appNames));
                for (int j = 0; j < appNames.length(); j++) {
                    names.put(appNames.getString(j));
                }
            }
        }
        JSONObject response = new JSONObject().put("data", answers).put("viruses", viruses(names, data));
        return new JSONObject().put("response", response).toString();
    }

    private static JSONArray viruses(JSONArray names, Map<String, String[]> data) throws Exception {
        JSONArray viruses = new JSONArray();
        Set<String> seen = new LinkedHashSet<String>();
        for (int i = 0; i < names.length(); i++) {
            String[] virus = data.get("virus\t" + names.getString(i));
            if (virus != null && seen.add(virus[1])) {
                viruses.put(new JSONObject().put("name", virus[1]).put("rating", virus[2])
                        .put("risk", list(virus[3])).put("privacy", list(virus[4])).put("description", virus[5]));
            }
        }
        return viruses;
    }

    /**
     * The data file, read on each request. Tab-separated lines, '#' starts a comment:
     * app, md5, level (1 safe … 4 malware), names (comma-separated);
     * virus, name, rating (Malicious, HighRisk or LowRisk), risks, privacy (comma-separated), description.
     * A later line for the same md5 or name wins.
     */
    private Map<String, String[]> load() throws IOException {
        Map<String, String[]> data = new HashMap<String, String[]>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            data.put(fields[0] + "\t" + fields[1], fields);
        }
        return data;
    }

    private static JSONArray list(String commaSeparated) {
        JSONArray list = new JSONArray();
        for (String item : commaSeparated.split(",")) {
            if (!item.trim().isEmpty()) {
                list.put(item.trim());
            }
        }
        return list;
    }

    /** The wire encoding: Blowfish with the secret, then Base64. */
    private String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

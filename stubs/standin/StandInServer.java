/*
 * Stand-in for the game's servers, which can't be had here: the version API and the package CDN
 * that MainActivity calls, the account server that UserProcessor calls and the pay server that
 * OrderManager calls. One local server plays them all. The code's URLs stay as they are: start()
 * points the JVM's proxy settings at this server, which reads plain http requests as a proxy and
 * answers https behind CONNECT with a certificate made at run time with keytool, that the JVM is
 * told to trust. Every answer is computed from what was sent and what the server holds.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.codehaus.jackson.map.ObjectMapper;

public class StandInServer {
    public static final String DEFAULT_VERSION = "1.3.3";
    /** The hosts that the code names for https; the certificate covers each of them. */
    static final String[] HTTPS_HOSTS = {"version-api.example", "ucenter-app-server.lanbero.com",
            "ucenter-app-server-test.lanbero.com", "pay-app-server.example", "pay-app-server-test.example"};
    static final String WX_APP_ID = "wx0standin0000000";
    private static final String STORE_PASS = "standin";
    private static final File GAME_DIR = new File("stubs/game");

    private static StandInServer sInstance;

    private final ServerSocket mServerSocket;
    private final SSLContext mSsl;
    private final ObjectMapper mMapper = new ObjectMapper();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger mSeq = new AtomicInteger(100000);
    private volatile boolean mDown;
    private volatile String mVersion;
    private volatile byte[] mPackage;
    // account server: login key -> uniqueId, uniqueId -> user, token -> uniqueId
    private final Map<String, String> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> mUsers = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    // pay server: orderId -> order
    private final Map<String, Map<String, Object>> mOrders = new ConcurrentHashMap<>();

    /** Starts the server once per JVM and points the JVM's proxy and trust settings at it. */
    public static synchronized StandInServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new StandInServer();
            String port = String.valueOf(sInstance.mServerSocket.getLocalPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
        }
        sInstance.reset();
        return sInstance;
    }

    private StandInServer() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        File store = dir.resolve("standin.p12").toFile();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HTTPS_HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=standin",
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        // The JVM trusts the certificate: a key entry's certificate counts as trusted.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keyStore.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASS.toCharArray());
        mSsl = SSLContext.getInstance("TLS");
        mSsl.init(kmf.getKeyManagers(), null, null);

        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "standin-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Back to a working server with the game folder's package, keeping accounts and orders. */
    public synchronized void reset() throws IOException {
        mDown = false;
        mVersion = DEFAULT_VERSION;
        mPackage = zipFolder(GAME_DIR);
        mRequests.clear();
    }

    public String version() {
        return mVersion;
    }

    public int packageSize() {
        return mPackage.length;
    }

    /** The version the version API reports, null for a 503; the package keeps its content. */
    public void setVersion(String version) {
        mVersion = version;
    }

    /** Serves these bytes as the package of the current version. */
    public void servePackage(byte[] zip) {
        mPackage = zip;
    }

    /** While down, every connection is closed unanswered. */
    public void setDown(boolean down) {
        mDown = down;
    }

    /** Each request as "METHOD url body", oldest first; a connection closed while down shows too. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The payer's side, which only a test plays: marks an order paid. */
    public void markPaid(String orderId) {
        mOrders.computeIfPresent(orderId, (id, order) -> {
            order.put("paid", true);
            return order;
        });
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = mServerSocket.accept();
                Thread worker = new Thread(() -> handle(socket), "standin-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            if (mDown) {
                mRequests.add("(closed unanswered)");
                return;
            }
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = readHeaders(in);
            String scheme = "http";
            if (requestLine.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) mSsl.getSocketFactory().createSocket(s, "localhost", s.getPort(), false);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                requestLine = readLine(in);
                headers = readHeaders(in);
                scheme = "https";
            }
            String[] parts = requestLine.split(" ");
            URI target = URI.create(parts[1]);
            String url = target.isAbsolute() ? parts[1] : scheme + "://" + headers.get("host") + parts[1];
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            mRequests.add(parts[0] + " " + url + (body.isEmpty() ? "" : " " + body));
            respond(out, route(parts[0], target.getPath(), body));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An answer: HTTP status and body, JSON unless it is the package. */
    private static class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, Collections.singletonMap("errMsg", message));
    }

    private Answer route(String method, String path, String body) throws IOException {
        if (method.equals("GET") && path.equals("/game/entry/verCheck")) {
            if (mVersion == null) {
                return error(503, "no version");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("version", mVersion);
            data.put("size", mPackage.length);
            Map<String, Object> answer = new HashMap<>();
            answer.put("code", 0);
            answer.put("data", data);
            return ok(answer);
        }
        if (method.equals("GET") && path.equals("/packages/" + mVersion + ".zip")) {
            return ok(mPackage);
        }
        if (!method.equals("POST")) {
            return error(404, "not found: " + path);
        }
        Map<String, Object> params = body.isEmpty() ? new HashMap<>() : mMapper.readValue(body, HashMap.class);
        switch (path) {
            case "/ucenter-app-server/api/v1/login":
                return login(params);
            case "/ucenter-app-server/api/v1/login/token":
                return tokenLogin(params);
            case "/pay-app-server/api/v1/order/basic":
                return baseOrder(params);
            case "/pay-app-server/api/v1/order/pay":
                return payOrder(params);
            case "/pay-app-server/api/v1/order/status":
                return orderStatus(params);
            default:
                return error(404, "not found: " + path);
        }
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** A visitor is keyed by gameId and deviceId, any other login by its type and code. */
    private Answer login(Map<String, Object> params) {
        String gameId = text(params, "gameId");
        String tp = text(params, "tp");
        String deviceId = text(params, "deviceId");
        String key = tp.equals("app-visitor") ? deviceId : text(params, "code");
        if (gameId.isEmpty() || key.isEmpty()) {
            return error(400, tp.equals("app-visitor") ? "gameId and deviceId are required" : "gameId and code are required");
        }
        String uniqueId = mAccounts.computeIfAbsent(gameId + "/" + tp + "/" + key, k -> {
            Map<String, Object> user = new HashMap<>();
            user.put("uniqueId", "U" + mSeq.incrementAndGet());
            user.put("loginPlatform", tp);
            user.put("gameId", gameId);
            user.put("deviceId", deviceId);
            mUsers.put((String) user.get("uniqueId"), user);
            return (String) user.get("uniqueId");
        });
        return loggedIn(uniqueId);
    }

    private Answer loggedIn(String uniqueId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, uniqueId);
        Map<String, Object> answer = new HashMap<>();
        answer.put("userInfo", mUsers.get(uniqueId));
        answer.put("token", token);
        return ok(answer);
    }

    /** A token this server issued logs its user in again; any other needs a login. */
    private Answer tokenLogin(Map<String, Object> params) {
        String uniqueId = mTokens.get(text(params, "token"));
        if (uniqueId == null) {
            return ok(Collections.singletonMap("needLogin", true));
        }
        return loggedIn(uniqueId);
    }

    /** An order needs goods and a known user; each gets an id of its own. */
    private Answer baseOrder(Map<String, Object> params) {
        if (text(params, "goodsId").isEmpty()) {
            return error(400, "goodsId is required");
        }
        if (!mUsers.containsKey(text(params, "uniqueId"))) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("success", false);
            answer.put("errMsg", "unknown user");
            return ok(answer);
        }
        Map<String, Object> order = new HashMap<>();
        order.put("orderId", "O" + mSeq.incrementAndGet());
        for (String key : new String[]{"goodsId", "gameId", "uniqueId", "ext"}) {
            order.put(key, params.get(key));
        }
        mOrders.put((String) order.get("orderId"), order);
        Map<String, Object> answer = new HashMap<>(order);
        order.put("paid", false);
        return ok(answer);
    }

    private Answer payOrder(Map<String, Object> params) {
        String orderId = text(params, "orderId");
        Map<String, Object> order = mOrders.get(orderId);
        if (order == null) {
            return error(404, "unknown order " + orderId);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("orderId", orderId);
        String platType = text(params, "platType");
        answer.put("payType", platType);
        if (platType.equals("wxPay")) {
            Map<String, String> info = new TreeMap<>();
            info.put("app_id", WX_APP_ID);
            info.put("partnerId", "1900000109");
            info.put("prepayId", "wx" + orderId);
            info.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            info.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            info.put("package", "Sign=WXPay");
            // The sign here is the uppercase hex MD5 of this TreeMap's toString text, brackets and
            // commas included, with no merchant key; WeChat Pay's MD5 signature is instead taken
            // over the fields joined as key=value pairs with & in key order, with the merchant's
            // API key appended.
            info.put("sign", sign(info.toString()));
            answer.put("wxPayInfo", info);
        } else if (platType.equals("aliPay")) {
            String info = "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + orderId
                    + "&subject=" + order.get("goodsId");
            // The sign is a hex MD5 of the plain string, and the string is not URL-encoded;
            // Alipay's app payment order string carries an RSA signature in Base64 and is
            // URL-encoded.
            answer.put("aliPayInfo", info + "&sign=" + sign(info));
        } else {
            return error(400, "unknown platType " + platType);
        }
        return ok(answer);
    }

    private Answer orderStatus(Map<String, Object> params) {
        String orderId = text(params, "orderId");
        Map<String, Object> order = mOrders.get(orderId);
        if (order == null) {
            return error(404, "unknown order " + orderId);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("orderId", orderId);
        answer.put("success", order.get("paid"));
        return ok(answer);
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void respond(OutputStream out, Answer answer) throws IOException {
        boolean zip = answer.body instanceof byte[];
        byte[] body = zip ? (byte[]) answer.body : mMapper.writeValueAsBytes(answer.body);
        String head = "HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + (zip ? "application/zip" : "application/json; charset=utf-8") + "\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** The folder's files as a zip, each under its path inside the folder. */
    static byte[] zipFolder(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}

/*
 * A replacement of the app's two servers, for running and testing the app here: the main API (signed form POSTs to
 * "/" naming a service "App.X.Y", and the image upload) and the staff OA system (form POSTs to
 * /oaapp2018/freemarker/<entity>/<op>.do with a token header), both on one port of 127.0.0.1. Its data lives in
 * memory, seeded from seed.json. It checks signs, passwords, uTokens, OA tokens and SMS codes, and keeps every change
 * for its life. It takes no money: an order counts as paid only once reportPaid, which only test code calls, reports
 * it as the payment service would.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** The shared secret: the app signs with sign set to it (NetUtil.httpPost). */
    static final String SIGN_SECRET = "ACME";
    /** The fixed sign in the app's upload address. */
    static final String UPLOAD_SIGN = "YOUR_UPLOAD_SIGN";
    static final String OA_PATH = "/oaapp2018/freemarker/";

    /** A reply whose ret is not the usual success code (the OA login's 202001). */
    static final class Reply {
        final int ret;
        final String msg;
        final Object data;

        Reply(int ret, String msg, Object data) {
            this.ret = ret;
            this.msg = msg;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store db;
    private final MainApi main;
    private final OaApi oa;
    private final Map<String, Method> mainServices = services(MainApi.class), oaServices = services(OaApi.class);
    /** Uploaded files and generated images, by path. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** A server on the port (0 for a free one), seeded from seed.json. */
    public StubServer(int port) throws IOException {
        this(port, null);
    }

    /** A server on the port (0 for a free one), seeded from seedPath, or from seed.json when it is null. */
    public StubServer(int port, String seedPath) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        db = new Store(readSeed(seedPath), getBaseUrl());
        main = new MainApi(db);
        oa = new OaApi(db);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("stubserver: listening on " + server.getBaseUrl());
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** For tests: the SMS code last sent to the phone, or null (also served by GET /test/code?phone=...). */
    public String verificationCode(String phone) {
        synchronized (db) {
            String[] sent = db.codes.get(phone);
            return sent == null ? null : sent[0];
        }
    }

    /**
     * For tests only: reports the order's payment as made, as Alipay or WeChat would notify a merchant server. Nothing
     * in the server calls it, and no HTTP route leads to it. Returns false for an unknown or already paid order.
     */
    public boolean reportPaid(String orderId) {
        synchronized (db) {
            return main.paid(orderId);
        }
    }

    private static String readSeed(String path) throws IOException {
        if (path != null) {
            return Files.readString(Path.of(path));
        }
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(Path.of("stubs/server/seed.json"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod()), post = "POST".equals(ex.getRequestMethod());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (get && files.containsKey(path)) {
                send(ex, 200, contentType(path), files.get(path));
            } else if (get && path.matches("/img/[\\w-]+\\.png")) {
                send(ex, 200, "image/png", image(path));
            } else if (get && "/test/code".equals(path)) {
                String code = verificationCode(query.get("phone"));
                send(ex, code == null ? 404 : 200, "text/plain; charset=utf-8", (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
            } else if (post && "/".equals(path) && "App.Upload.Go".equals(query.get("service"))) {
                json(ex, upload(query, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()));
            } else if (post && "/".equals(path)) {
                json(ex, mainApi(form(body(ex))));
            } else if (post && path.startsWith(OA_PATH) && path.endsWith(".do")) {
                json(ex, oaApi(path.substring(OA_PATH.length(), path.length() - 3), form(body(ex)), ex.getRequestHeaders().getFirst("token")));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String mainApi(Map<String, String> params) {
        if (!sign(params).equals(params.get("sign"))) {
            return reply(406, "签名错误", null);
        }
        String service = params.getOrDefault("service", "");
        String key = service.startsWith("App.") ? service.substring(4).replace(".", "") : "";
        return call(main, mainServices, key, new Req(db, params, params.get("uToken"), 400), 200, "操作成功", "接口服务" + service + "不存在");
    }

    private String oaApi(String entityOp, Map<String, String> params, String token) {
        return call(oa, oaServices, entityOp.replace("/", ""), new Req(db, params, token, OaApi.FAILED), OaApi.OK, "成功", "接口不存在");
    }

    /** The sign NetUtil.sign gives: md5 of the non-empty values, sign set to the secret, in the keys' natural order. */
    static String sign(Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.put("sign", SIGN_SECRET);
        StringBuilder text = new StringBuilder();
        for (String value : sorted.values()) {
            if (!value.isEmpty()) {
                text.append(value);
            }
        }
        return md5(text.toString());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Public methods taking a Req, by lower-cased name: service "App.Circle.GetList" is circleGetList. */
    private static Map<String, Method> services(Class<?> api) {
        Map<String, Method> out = new HashMap<>();
        for (Method m : api.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Req.class})) {
                out.put(m.getName().toLowerCase(Locale.ROOT), m);
            }
        }
        return out;
    }

    private String call(Object api, Map<String, Method> services, String key, Req req, int okRet, String okMsg, String unknown) {
        Method service = services.get(key.toLowerCase(Locale.ROOT));
        if (service == null) {
            return reply(404, unknown, null);
        }
        synchronized (db) {
            try {
                Object out = service.invoke(api, req);
                return out instanceof Reply ? reply(((Reply) out).ret, ((Reply) out).msg, ((Reply) out).data) : reply(okRet, okMsg, out);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Req.Fail) {
                    return reply(((Req.Fail) e.getCause()).ret, e.getCause().getMessage(), null);
                }
                e.getCause().printStackTrace();
                return reply(500, "服务器内部错误", null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String reply(int ret, String msg, Object data) {
        return Store.obj("ret", ret, "msg", msg, "data", data).toString();
    }

    private String upload(Map<String, String> query, String contentType, byte[] body) {
        if (!UPLOAD_SIGN.equals(query.get("sign"))) {
            return reply(406, "签名错误", null);
        }
        String[] name = {""};
        byte[] file = contentType == null ? null : filePart(body, contentType, name);
        if (file == null || file.length == 0) {
            return reply(400, "请选择要上传的图片", null);
        }
        int dot = name[0].lastIndexOf('.');
        String ext = dot < 0 ? "" : name[0].substring(dot).toLowerCase(Locale.ROOT);
        String path = "/upload/" + db.token() + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".jpg");
        files.put(path, file);
        return reply(200, "上传成功", Store.obj("code", 1, "url", getBaseUrl() + path));
    }

    /** The content of the multipart part named "file", its file name put in fileName[0]; null when there is none. */
    private static byte[] filePart(byte[] body, String contentType, String[] fileName) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        for (int at = indexOf(data, delimiter, 0); at >= 0; ) {
            int headStart = at + delimiter.length, contentStart = indexOf(data, headEnd, headStart) + headEnd.length;
            int next = indexOf(data, delimiter, contentStart);
            if (contentStart < headEnd.length || next < 0) {
                return null;
            }
            String head = new String(data, headStart, contentStart - headStart, StandardCharsets.UTF_8);
            if (head.matches("(?is).*\\bname=\"file\".*")) {
                fileName[0] = head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                return Arrays.copyOfRange(data, contentStart, next);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        search:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    /** A plain PNG of one colour that the path picks: the images the seed data names. */
    private byte[] image(String path) throws IOException {
        int width = 240, height = 160;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        files.put(path, out.toByteArray());
        return out.toByteArray();
    }

    private static String contentType(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Form fields, each decoded once (the app URL-encodes each value once and sends it as already encoded). */
    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, String reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}

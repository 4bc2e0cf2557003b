package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend: the JSON REST API the app's setting api_url names (which can't
 * be had), served on 127.0.0.1 for the tests and the start. Replies are HTTP 200 with
 * {"status":200,"msg":"","result":...}; a failure carries another status, its msg and
 * result {"msg":...}. Any GET under /img/ answers with a small solid-colour placeholder PNG (or a
 * picture uploaded here); /alipay.com/pay/<serial_id> is a stand-in payment page (served here;
 * its path names alipay.com, from where the app's back key leads to the orders) and /page/<n> the
 * banners' stand-in web pages. The endpoints and data live in Api, the seed rows in seed.json.
 */
public class ApiServer {
    static final String SEED = "stubs/server/stubserver/seed.json";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Api api;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        api = new Api(base, JsonParser.parseString(readSeed().replace("{base}", base)).getAsJsonObject());
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-api");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Binds 127.0.0.1:port (0 = any free port) and returns the running server. A port in use or
     * an unreadable seed throws UncheckedIOException.
     */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, what the app's api_url should hold. */
    public String getBaseUrl() {
        return base;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("Stand-in API server on " + s.getBaseUrl());
    }

    /** seed.json by its path from the project root, else from the classpath. */
    private static String readSeed() throws IOException {
        File f = new File(SEED);
        if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found at " + f.getAbsolutePath() + " nor on the classpath");
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = Api.norm(ex.getRequestURI().getRawPath());
            if (path.startsWith("img/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (name.indexOf('!') >= 0) name = name.substring(0, name.indexOf('!'));
                Api.Upload u;
                synchronized (api) {
                    u = api.uploads.get(name);
                }
                if (u != null) send(ex, 200, u.type, u.data);
                else send(ex, 200, "image/png", placeholder(name));
                return;
            }
            if (path.startsWith("alipay.com/pay/") || path.startsWith("page/")) {
                String id = path.substring(path.lastIndexOf('/') + 1), html;
                synchronized (api) {
                    html = path.startsWith("page/") ? api.page(id) : api.payPage(id);
                }
                send(ex, html != null ? 200 : 404, "text/html; charset=utf-8",
                        (html != null ? html : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Api.Handler h = api.routes.get(path);
            if (h == null) {
                send(ex, 404, "application/json; charset=utf-8", failure(404, "没有这个接口: " + path).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Api.Req r = new Api.Req();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) parseForm(query, r);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, boundary(type), r);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r);
            JsonObject reply;
            synchronized (api) {
                try {
                    reply = success(h.call(r));
                } catch (Api.Fail f) {
                    reply = failure(f.status, f.getMessage());
                    for (String k : f.top.keySet()) reply.add(k, f.top.get(k));
                } catch (NumberFormatException e) {
                    reply = failure(Api.BAD, "参数错误");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static JsonObject success(Object result) {
        JsonObject reply = Api.o("status", 200, "msg", "");
        if (result instanceof Api.Out) {
            reply.add("result", ((Api.Out) result).result);
            for (String k : ((Api.Out) result).top.keySet()) reply.add(k, ((Api.Out) result).top.get(k));
        } else {
            reply.add("result", Api.j(result));
        }
        return reply;
    }

    private static JsonObject failure(int status, String msg) {
        return Api.o("status", status, "msg", msg, "result", Api.o("msg", msg));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void parseForm(String form, Api.Req r) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            r.p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String boundary(String type) {
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                String b = part.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new NumberFormatException("no multipart boundary");
    }

    /** multipart/form-data: parts with a filename are files, the others text values (UTF-8). */
    private static void parseMultipart(byte[] body, String boundary, Api.Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, blank, start);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String name = null, fileName = null, type = null;
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) type = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (name != null) {
                if (fileName != null) r.files.put(name, new Api.Upload(data, type));
                else r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String attribute(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A 160x120 PNG in one soft colour picked by the image's file name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

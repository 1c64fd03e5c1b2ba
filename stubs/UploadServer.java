// Stand-in for the web application at the applet's url, which this project does not hold.
// Started as `UploadServer <port> <folder>` on 127.0.0.1: takes the multipart/form-data POST,
// stores the APPLET_UPLOAD_FILE part under <folder> by its base name, gives a request without
// a JSESSIONID cookie a new session, and with _redirect=true imports the file's non-blank lines:
// 302 to a Location that carries file, size and records, or a page with <div id="dtl_btn_msg">.
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {

    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("UploadServer: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> receive(exchange, folder));
        server.start();
        return server;
    }

    private static void receive(HttpExchange exchange, Path folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so the file part's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);

        Map<String, String> fields = new HashMap<String, String>();
        String name = null;
        byte[] content = null;
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = new String(part.substring(0, headEnd).getBytes(ISO_8859_1), UTF_8);
            String value = part.substring(headEnd + 4, part.length() - 2);
            Matcher filename = FILENAME.matcher(head);
            Matcher field = NAME.matcher(head);
            if (filename.find()) {
                String path = filename.group(1);
                name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
                content = value.getBytes(ISO_8859_1);
            } else if (field.find()) {
                fields.put(field.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        Files.write(folder.resolve(name), content);
        System.out.println("UploadServer: fields " + fields + ", stored " + name
            + " (" + content.length + " bytes) in " + folder);

        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("JSESSIONID=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
        }

        if (!"true".equals(fields.get("_redirect"))) {
            reply(exchange, 200, "stored " + name + " (" + content.length + " bytes)");
            return;
        }
        long records = new String(content, ISO_8859_1).lines().filter(line -> !line.isBlank()).count();
        if (records == 0) {
            reply(exchange, 200, "<html><body><div id=\"dtl_btn_msg\">" + name
                + " 中没有可导入的记录</div></body></html>");
            return;
        }
        exchange.getResponseHeaders().add("Location", "/imported?file=" + URLEncoder.encode(name, UTF_8)
            + "&size=" + content.length + "&records=" + records);
        reply(exchange, 302, "");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

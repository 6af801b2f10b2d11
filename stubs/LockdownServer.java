// Stand-in for the lockdown API of the quiz plugin on the Moodle site, which can't be had here: a
// JDK-only HTTP server on 127.0.0.1 with the four actions of ../shared/JOBS.md. Its exams come from
// stubs/exams.txt; its session tokens are signed with a key made at each start. As a licence
// server's stand-in it refuses every licence. Run: java stubs/LockdownServer.java [port] [exams file]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LockdownServer {
    record Exam(String code, String quizId, String startPath, String password, List<String> domains) {}

    private final Map<String, Exam> byCode = new HashMap<>();
    private final Map<String, Exam> byQuizId = new HashMap<>();
    private final Set<String> openSessions = ConcurrentHashMap.newKeySet();
    private final byte[] key = new byte[32];
    public final HttpServer server;

    public static void main(String[] args) throws Exception {
        LockdownServer stub = new LockdownServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/exams.txt"));
        System.out.println("Lockdown stand-in on http://127.0.0.1:" + stub.server.getAddress().getPort());
    }

    public LockdownServer(int port, Path exams) throws Exception {
        for (String line : Files.readAllLines(exams)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s+");
            Exam exam = new Exam(f[0], f[1], f[2], f[3], f[4].equals("-") ? List.of() : List.of(f[4].split(",")));
            byCode.put(exam.code(), exam);
            byQuizId.put(exam.quizId(), exam);
        }
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mod/quiz/accessrule/selnonia_lockdown/api.php", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("X-SELNONIA-Secure-Token");
        String action = field(body, "action");
        try {
            switch (action == null ? "" : action) {
                case "license_status" -> reply(exchange, 200, "{\"status\":\"inactive\",\"expiry_date_ts\":0}");
                case "resolve_code" -> {
                    Exam exam = byCode.get(field(body, "code"));
                    if (exam == null) {
                        reply(exchange, 404, "{\"error\":\"رمز الاختبار غير موجود\"}");
                        return;
                    }
                    String minted = mint(exam.quizId());
                    openSessions.add(minted);
                    String startUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + exam.startPath();
                    reply(exchange, 200, "{\"token\":\"" + minted + "\",\"quiz_id\":\"" + exam.quizId()
                            + "\",\"start_url\":\"" + startUrl + "\"}");
                }
                case "heartbeat" -> {
                    Exam exam = session(token);
                    if (exam == null) {
                        reply(exchange, 403, "{\"error\":\"جلسة غير صالحة\"}");
                        return;
                    }
                    String domains = String.join("\",\"", exam.domains());
                    reply(exchange, 200, "{\"allowed_domains\":[" + (domains.isEmpty() ? "" : "\"" + domains + "\"") + "]}");
                }
                case "verify_exit" -> {
                    Exam exam = session(token);
                    if (exam == null) {
                        reply(exchange, 403, "{\"error\":\"جلسة غير صالحة\"}");
                        return;
                    }
                    boolean success = exam.password().equals(field(body, "password"));
                    if (success && "true".equals(field(body, "end_session"))) openSessions.remove(token);
                    reply(exchange, 200, "{\"success\":" + success + "}");
                }
                default -> reply(exchange, 400, "{\"error\":\"unknown action\"}");
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"server error\"}");
        }
    }

    /** base64url({"q":"<quiz id>"}) "." base64url(HMAC-SHA256 of that part), no padding. */
    private String mint(String quizId) throws Exception {
        String payload = base64(("{\"q\":\"" + quizId + "\"}").getBytes(StandardCharsets.UTF_8));
        return payload + "." + sign(payload);
    }

    private String sign(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return base64(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The exam of a token that this server signed and whose session is open, else null. */
    private Exam session(String token) throws Exception {
        if (token == null || !openSessions.contains(token)) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 2 || !MessageDigest.isEqual(sign(parts[0]).getBytes(), parts[1].getBytes())) return null;
        return byQuizId.get(field(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8), "q"));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The value of a key in a flat JSON object: a string unescaped, anything else as written. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

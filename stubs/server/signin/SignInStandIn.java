/*
 * Stand-in for the app's sign-in service (SMS code, then token), which can't be had here. A small
 * HTTP server on a free loopback port answers the app's two calls: POST {base}auth/send-code with
 * {"phone"} hands out a six-digit code for that phone (printed, and readable through codeFor), and
 * POST {base}auth/login with {"phone","code"} issues a token only for the matching code. It keeps
 * the headers of the last request so a caller can see what the app sent.
 *
 * Start it by hand with `java stubs/server/signin/SignInStandIn.java`; it prints its base URL, which the
 * app takes from the system property api.base.url.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInStandIn implements AutoCloseable {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> lastHeaders = new ConcurrentHashMap<>();

    public SignInStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/auth/send-code", exchange -> answer(exchange, sendCode(read(exchange))));
        server.createContext("/api/auth/login", exchange -> answer(exchange, login(read(exchange))));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The code last handed out for this phone, or null. */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    /** A header of the last request, or null. */
    public String lastHeader(String name) {
        return lastHeaders.get(name.toLowerCase());
    }

    private String sendCode(String body) {
        String phone = field(body, "phone");
        if (phone.isEmpty()) return reply(400, "手机号不能为空", null);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("sign-in code for " + phone + ": " + code);
        return reply(0, "验证码已发送", null);
    }

    private String login(String body) {
        String code = codes.get(field(body, "phone"));
        if (code == null || !code.equals(field(body, "code"))) return reply(401, "验证码错误", null);
        codes.remove(field(body, "phone"));
        return reply(1, "登录成功", "{\"token\":\"" + UUID.randomUUID() + "\"}");
    }

    private String read(HttpExchange exchange) throws IOException {
        lastHeaders.clear();
        exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), String.join(",", v)));
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object; empty when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignInStandIn standIn = new SignInStandIn();
        System.out.println("sign-in stand-in at " + standIn.baseUrl());
    }
}

/*
 * Stand-in for the speech service, which can't be had here: one small HTTP server on the loopback
 * address, on a free port. /oauth/2.0/token stands in for the token (sign-in) service;
 * /text2audio speaks the synthesis protocol of c/a.java and c/b.java, with silent MPEG-2 Layer III
 * frames in place of a speech renderer's audio.
 */
package speechservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves two loopback endpoints on a cached thread pool: a client_credentials request with a
 * non-empty id and secret gets a random UUID token, remembered in tokens; a synthesis request with
 * idx 1 must carry such a token unless pdt is present, and its decoded parameters go to opened
 * while cut splits its text into segment ends kept by sn. Each later idx reads that session, so
 * idx 1 must come first. A reply holds a JSON part (idx negated on the last segment, percent as
 * that segment's end over the text's length) and one silent frame per character of the segment.
 * Errors are sent with HTTP 200 and an err_no.
 */
public class SpeechService {
    private static final String BOUNDARY = "----BD**TTS++LIB";
    private static final int MAX_SEGMENT = 200;
    /** One silent frame: MPEG-2 Layer III, 32 kbit/s, 16 kHz, mono; 144 bytes, 36 ms. */
    private static final byte[] SILENT_FRAME = new byte[144];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xF3;
        SILENT_FRAME[2] = (byte) 0x48;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The end of each segment of a session's text, by sn. */
    private final Map<String, List<Integer>> sessions = new ConcurrentHashMap<>();
    /** The parameters of each session that idx 1 opened, tex decoded. */
    public final List<Map<String, String>> opened = new CopyOnWriteArrayList<>();

    public SpeechService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/2.0/token", this::token);
        server.createContext("/text2audio", this::synthesize);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address that ServerUrls' addresses start with. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody().readAllBytes(), "utf-8");
        if ("client_credentials".equals(form.get("grant_type"))
                && !form.getOrDefault("client_id", "").isEmpty() && !form.getOrDefault("client_secret", "").isEmpty()) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":2592000}");
        } else {
            reply(exchange, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"unknown client\"}");
        }
    }

    private void synthesize(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String cod = form(body, "utf-8").get("cod");
        String charset = "0".equals(cod) ? "gb18030" : "1".equals(cod) ? "big5" : "utf-8";
        Map<String, String> form = form(body, charset);
        String sn = form.get("sn");
        int idx = Integer.parseInt(form.get("idx"));
        if (idx == 1) {
            if (!form.containsKey("pdt") && !tokens.contains(form.get("tok"))) {
                error(exchange, 502, "invalid token");
                return;
            }
            String text = URLDecoder.decode(form.get("tex"), charset);
            if (text.isEmpty()) {
                error(exchange, 501, "empty text");
                return;
            }
            form.put("tex", text);
            opened.add(form);
            sessions.put(sn, cut(text));
        }
        List<Integer> ends = sessions.get(sn);
        if (ends == null || idx < 1 || idx > ends.size()) {
            error(exchange, 503, "unknown sn or idx");
            return;
        }
        int start = idx == 1 ? 0 : ends.get(idx - 2);
        int end = ends.get(idx - 1);
        boolean last = idx == ends.size();
        String json = "{\"err_no\":0,\"sn\":\"" + sn + "\",\"idx\":" + (last ? -idx : idx)
                + ",\"percent\":" + end * 100 / ends.get(ends.size() - 1) + "}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((BOUNDARY + json + BOUNDARY).getBytes(StandardCharsets.UTF_8));
        for (int i = start; i < end; i++) {
            out.write(SILENT_FRAME);
        }
        out.write(BOUNDARY.getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, "multipart/mixed; boundary=--BD**TTS++LIB", out.toByteArray());
    }

    /** Cuts after the last sentence end, else the last space, in each window of MAX_SEGMENT characters. */
    private static List<Integer> cut(String text) {
        List<Integer> ends = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + MAX_SEGMENT, text.length());
            int cut = -1;
            for (int i = end; end < text.length() && i > start && cut < 0; i--) {
                if (".!?。！？".indexOf(text.charAt(i - 1)) >= 0) cut = i;
            }
            for (int i = end; end < text.length() && i > start && cut < 0; i--) {
                if (text.charAt(i - 1) == ' ') cut = i;
            }
            start = cut > 0 ? cut : end;
            ends.add(start);
        }
        return ends;
    }

    private static Map<String, String> form(byte[] body, String charset) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), charset), URLDecoder.decode(pair.substring(equals + 1), charset));
            }
        }
        return form;
    }

    private static void error(HttpExchange exchange, int errNo, String message) throws IOException {
        reply(exchange, 200, "application/json", "{\"err_no\":" + errNo + ",\"err_msg\":\"" + message + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

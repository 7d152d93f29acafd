/*
 * Runs a RequestManager against a local HttpServer whose status, content type and body each test
 * sets, capturing every request body and every Response or error code that is reported. The server
 * handler records the body first. While no reply is set, it holds the exchange open until tearDown
 * releases the latch, which lets a test abort a request in flight. The fake callback returns a
 * fixed sn and a settable next index. It also keeps the dispatcher handler it is given, so a test
 * can send message 1 itself.
 */
package com.baidu.speechsynthesizer.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.a.SynthesizerConfig;
import com.baidu.speechsynthesizer.b.ErrorReporter;
import com.baidu.speechsynthesizer.b.RequestCallback;
import com.baidu.speechsynthesizer.b.Response;
import com.baidu.speechsynthesizer.utility.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The request manager and the request thread against a server whose replies each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * Marker between the parts of the multipart replies built here. A good reply has the JSON part
     * and then the audio, with the marker before, between and after them.
     */
    private static final String SEPARATOR = "----BD**TTS++LIB";
    /**
     * JSON part with err_no 0, the callback's sn and a negative idx, so a reply carrying it is a
     * final segment.
     */
    private static final String OK = "{\"err_no\":0,\"sn\":\"sn1\",\"idx\":-1,\"percent\":100}";

    private HttpServer server;
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Counted down only in tearDown, which frees any handler still held open for a null reply.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * These fields are volatile because the test thread sets them and the server thread reads
     * them.
     */
    private volatile int status = 200;
    private volatile String type;
    private volatile byte[] reply;

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final SynthesizerConfig config = new SynthesizerConfig();
    /**
     * Read by the fake callback whenever the manager asks for the next index.
     */
    private volatile int nextIndex = 1;
    private volatile Handler dispatcher;
    private RequestManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the raw body survives for form() to
            // decode.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            if (reply == null) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // the server stops
                }
                return;
            }
            // A null type sends no Content-Type header; the test expects code 2999 for that case.
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The manager reads this static field, so requests come to this server.
        ServerUrls.synthesisUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        RequestCallback callback = new RequestCallback() {
            public Integer nextIndex(Set<Integer> pendingIndexes) {
                return nextIndex;
            }

            public String getSn() {
                return "sn1";
            }

            public void setHandler(Handler handler) {
                dispatcher = handler;
            }

            public void onResponse(Response response) {
                results.add(response);
            }
        };
        // The overridden report records codes in results, so the null listener is never used.
        manager = new RequestManager(RuntimeEnvironment.getApplication(), config, callback, new ErrorReporter(null) {
            public void report(RequestCallback callback, int code) {
                results.add(code);
            }
        });
        // The text mixes Chinese and ASCII, so the chosen charset changes how tex is encoded.
        manager.setText("中文 text");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void onlyTheFirstIndexCarriesTheTextAndParameters() throws Exception {
        reply(SEPARATOR + OK + SEPARATOR + "mp3" + SEPARATOR);
        manager.requestNext();
        Map<String, String> first = form(bodies.poll(30, TimeUnit.SECONDS));
        assertEquals("1", first.get("idx"));
        assertEquals("sn1", first.get("sn"));
        for (String key : new String[] {"tex", "ctp", "cuid", "ver", "tok", "cod", "aue"}) {
            assertTrue(key, first.containsKey(key));
        }
        // Waiting for the first result before changing nextIndex ensures the first request has
        // already used index 1.
        results.poll(30, TimeUnit.SECONDS);
        nextIndex = 2;
        dispatcher.sendEmptyMessage(1);
        Map<String, String> second = form(bodies.poll(30, TimeUnit.SECONDS));
        assertEquals(Map.of("sn", "sn1", "idx", "2"), second);
    }

    @Test
    public void codSelectsTheCharsetAndPdtLeavesTheTokenOut() throws Exception {
        reply(SEPARATOR + OK + SEPARATOR + "mp3" + SEPARATOR);
        // With pdt set, no request may include tok, whatever cod is.
        config.getParams().put("pdt", "1");
        String[][] charsets = {{"0", "gb18030"}, {"1", "big5"}, {"2", "utf-8"}};
        for (String[] charset : charsets) {
            config.getParams().put("cod", charset[0]);
            manager.requestNext();
            Map<String, String> body = form(bodies.poll(30, TimeUnit.SECONDS));
            // The test expects tex to be percent-encoded twice: form() removes the outer layer,
            // and this call removes the inner layer in the charset that cod selects.
            assertEquals("中文 text", URLDecoder.decode(body.get("tex"), charset[1]));
            assertFalse(body.containsKey("tok"));
            results.poll(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void repliesBecomeResponsesOrErrorCodes() throws Exception {
        type = "multipart/mixed";
        assertArrayEquals("mp3".getBytes(), ((Response) send(SEPARATOR + OK + SEPARATOR + "mp3" + SEPARATOR)).audio);
        assertEquals(2002, send(SEPARATOR + OK + SEPARATOR));
        assertEquals(2002, send("no separators"));
        type = "application/json";
        assertEquals(4502, send("{\"err_no\":502,\"err_msg\":\"invalid token\"}"));
        assertEquals(2002, send("not json"));
        status = 500;
        assertEquals(500, send("{}"));
        status = 200;
        type = null;
        assertEquals(2999, send(OK));
    }

    @Test
    public void anAbortedRequestReportsNothing() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
        RequestThread thread = new RequestThread(RuntimeEnvironment.getApplication(), 1, new StringEntity("idx=1"), handler);
        thread.start();
        // Waiting for the body ensures the abort hits a request that is already in flight.
        bodies.poll(30, TimeUnit.SECONDS);
        thread.abort();
        thread.join(30_000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    /**
     * Waits up to 30 seconds for one result; on timeout poll returns null and the caller's
     * assertion fails.
     */
    private Object send(String body) throws InterruptedException {
        reply = body.getBytes(StandardCharsets.UTF_8);
        manager.requestNext();
        return results.poll(30, TimeUnit.SECONDS);
    }

    private void reply(String body) {
        type = "multipart/mixed";
        reply = body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits on & and then on the first =, so an = inside a value is kept. Values are
     * percent-decoded as ISO-8859-1; keys are left as sent.
     */
    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(parts[0], URLDecoder.decode(parts[1], "ISO-8859-1"));
        }
        return form;
    }
}

/*
 * Drives RequestUtil against a real JDK HTTP server on loopback, started fresh for each test on a
 * free port. The /s/<status> context replies with that status and echoes the request method, raw
 * query and body. That lets each assertion see exactly what RequestUtil sent and how it turned the
 * reply into a success or error callback. Rec keeps the last callback's values, and get issues a
 * GET with the single parameter a=1. The network-type test stubs ConnectivityManager through its
 * Robolectric shadow instead.
 */
package com.neusoft.agiledroid.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    private HttpServer server;
    private String base;

    /** Records what the callback was given. */
    static class Rec implements RequestUtil.Callback {
        /**
         * Holds the result on success or the message on error. code is 200 on success, so both
         * callbacks are checked through the same two fields.
         */
        String text;
        int code;

        public void success(String result) {
            text = result;
            code = 200;
        }

        public void error(String msg, int statusCode) {
            text = msg;
            code = statusCode;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /s/<status> answers with that status; the body tells the method, raw query and request body
        server.createContext("/s/", ex -> {
            // substring(3) drops "/s/", so "/s/418" gives status 418. getPath excludes the query,
            // so "200?b=2" still parses.
            int status = Integer.parseInt(ex.getRequestURI().getPath().substring(3));
            String sent = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|" + sent)
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the exact UTF-8 byte count, so multi-byte characters in the echo do
            // not truncate the body.
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Port 0 asks for any free port, and the real port is read back here, so tests never clash
        // on a fixed port.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Rec get(String path) {
        Rec r = new Rec();
        new RequestUtil().get(base + path, Collections.singletonMap("a", "1"), r);
        return r;
    }

    @Test
    public void getAppendsParametersAndMapsStatuses() {
        // Each parameter is appended as key=value&, so even one parameter ends with '&'. A GET
        // sends an empty body.
        assertEquals("GET|a=1&|", get("200").text);
        // An existing query is kept and new parameters follow it. The URL gives "b=2&a=1&" whether
        // or not it already ends in '&', so a separator is added only when one is missing.
        assertEquals("GET|b=2&a=1&|", get("200?b=2&").text);
        assertEquals("GET|b=2&a=1&|", get("200?b=2").text);
        Rec r = new Rec();
        new RequestUtil().get(base + "200", Collections.singletonMap("q", "a b&#中"), r);
        // GET values are percent-encoded: a space becomes %20, and '&', '#' and the UTF-8 bytes of
        // the Chinese character are escaped as well.
        assertEquals("GET|q=a%20b%26%23%E4%B8%AD&|", r.text);
        r = get("403");
        assertEquals(403, r.code);
        // 403, 404 and 500 each map to their own fixed message. Any other failing status, such as
        // 418, gets the 500 message but keeps its own code.
        assertEquals("系您未授权访问此资源", r.text);
        assertEquals("系统访问路径错误", get("404").text);
        assertEquals("系统发生内部错误，请稍后再试", get("500").text);
        r = get("418");
        assertEquals(418, r.code);
        assertEquals("系统发生内部错误，请稍后再试", r.text);
    }

    @Test
    public void postSendsFormAndReportsStatus() {
        Rec r = new Rec();
        new RequestUtil().post(base + "200", Collections.singletonMap("k", "v w中"), r);
        // POST sends the map as a form body, where a space becomes '+' rather than GET's %20. The
        // raw query is null because the URL has none.
        assertEquals("POST|null|k=v+w%E4%B8%AD", r.text);
        // A null parameter map is accepted. r is reused here, and the error callback overwrites
        // its code.
        new RequestUtil().post(base + "404", null, r);
        assertEquals(404, r.code);
    }

    @Test
    public void bodyCutShortOrServerUnreachableIsErrorMinusOne() {
        server.createContext("/cut", ex -> {
            // Nine bytes are promised but only one is written before the exchange closes, so
            // reading the body fails and the result is error -1, not success.
            ex.sendResponseHeaders(200, 9);
            ex.getResponseBody().write(1);
            ex.close();
        });
        Rec r = new Rec();
        new RequestUtil().get(base.replace("s/", "cut"), null, r);
        assertEquals(-1, r.code);
        // With the server stopped the connection is refused, and GET and POST both report -1.
        server.stop(0);
        assertEquals(-1, get("200").code);
        r = new Rec();
        new RequestUtil().post(base + "200", null, r);
        assertEquals(-1, r.code);
    }

    @Test
    public void netConnectionTypeIsMinusOneWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The type is taken from the application's active network, and with no active network the
        // result is -1.
        assertEquals(ConnectivityManager.TYPE_WIFI, RequestUtil.getNetConnectionType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, RequestUtil.getNetConnectionType());
    }
}

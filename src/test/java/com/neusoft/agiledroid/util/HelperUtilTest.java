/*
 * Checks the app's small helpers under Robolectric: flattening HTML to text, showing toasts from a
 * worker thread, and converting JSON with Gson types. Each test calls the static helpers directly
 * and compares the results with literal values. Only the toast test has to run the main looper by
 * hand, because its toasts are posted to it from another thread.
 */
package com.neusoft.agiledroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.bean.WmadPointInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelperUtilTest {

    @Test
    public void getTextGivesTextOfWellFormedHtmlElseEmpty() {
        // Text from nested and sibling elements is joined with no separator added, so "Hello " +
        // "world" + "!" gives "Hello world!". Blank input, an unclosed tag and a bare ampersand
        // each give the empty string, not an exception.
        assertEquals("Hello world!", HtmlToTextUtil.getText("<p>Hello <b>world</b></p><p>!</p>"));
        assertEquals("", HtmlToTextUtil.getText("  "));
        assertEquals("", HtmlToTextUtil.getText("<p>unclosed"));
        assertEquals("", HtmlToTextUtil.getText("a & b"));
    }

    @Test
    public void getMultiTextListsTextAndImagesInDocumentOrder() {
        // Each item is a one-entry map, in document order. A data-URI image is stored under "b64"
        // with only the part after the comma. A path image is stored under "limg" with only its
        // last file-name segment, and text is stored under "text".
        List<Map<String, String>> got = HtmlToTextUtil.getMultiText(
                "<p>one</p><img src=\"data:image/png;base64,AAAA\"/><div>two<img src=\"a/b/c.png\"/></div>");
        assertEquals(Arrays.asList(Collections.singletonMap("text", "one"),
                Collections.singletonMap("b64", "AAAA"), Collections.singletonMap("text", "two"),
                Collections.singletonMap("limg", "c.png")), got);
        assertEquals(0, HtmlToTextUtil.getMultiText("<p>bad").size());
        // An img with no src and one whose data URI lacks a base64 marker are both dropped, so
        // only the trailing text is left.
        assertEquals(Arrays.asList(Collections.singletonMap("text", "three")),
                HtmlToTextUtil.getMultiText("<img alt=\"x\"/><img src=\"data:,hi\"/>three"));
    }

    @Test
    public void toastFromBackgroundThreadShowsOnUiThread() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Thread t = new Thread(() -> {
            ToastUtil.showToastOutofUIThread(app, R.string.app_name);
            ToastUtil.showToastOutofUIThread(app, "plain text");
        });
        t.start();
        t.join();
        // The worker has returned, but its toasts are only queued on the main looper. Idling that
        // looper in a loop, capped at five seconds, lets them show.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.app_name)));
        assertEquals("plain text", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonUtilConvertsWithAndWithoutType() {
        // Fields that are absent from the JSON stay null, as getGpsy shows.
        WmadPointInfo p = (WmadPointInfo) JsonUtil.toBean("{\"gpsx\":\"123.4\",\"simpleInfo\":\"hall\"}", WmadPointInfo.class);
        assertEquals("123.4", p.getGpsx());
        assertNull(p.getGpsy());
        Map<String, String> m = JsonUtil.toMap("{\"a\":\"1\",\"b\":\"x\"}");
        assertEquals("x", m.get("b"));
        assertEquals("{\"a\":\"1\"}", JsonUtil.toString(Collections.singletonMap("a", "1")));
        assertEquals("[\"x\",\"y\"]", JsonUtil.toString(Arrays.asList("x", "y"), new TypeToken<List<String>>() {
        }.getType()));
        // Serialising the bean with its class and parsing it back keeps simpleInfo.
        assertEquals("hall", ((WmadPointInfo) JsonUtil.toBean(JsonUtil.toString(p, WmadPointInfo.class),
                WmadPointInfo.class)).getSimpleInfo());
    }
}

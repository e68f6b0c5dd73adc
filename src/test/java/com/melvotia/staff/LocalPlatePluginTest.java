/*
 * Drives the LocalPlate plugin through the page bridge with photos loaded from test resources. On
 * success it checks the candidate list and the local flag; on each kind of failure it checks the
 * exact error message.
 */
package com.melvotia.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LocalPlatePluginTest {
    /**
     * JUnit makes a new instance per test, so each test launches its own activity.
     */
    private final Page page = new Page();

    /**
     * Wraps a resource from the classpath root as a PNG data URL. A missing resource makes
     * getResourceAsStream give null, and the read then throws.
     */
    private static String photo(String name) throws Exception {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(
                LocalPlatePluginTest.class.getResourceAsStream("/" + name).readAllBytes());
    }

    private JSONObject recognize(String kind, String image) throws Exception {
        // putOpt drops a null kind, so the first test also covers a request that carries no kind.
        return page.call("LocalPlate", "recognize", new JSONObject().putOpt("kind", kind).put("image", image));
    }

    private void assertResolves(JSONObject reply, String... candidates) throws Exception {
        // Comparing the serialized arrays checks order and duplicates as well as content.
        assertEquals(new JSONArray(candidates).toString(), reply.getJSONObject("data").getJSONArray("candidates").toString());
        assertTrue(reply.getJSONObject("data").getBoolean("local"));
    }

    private void assertRejects(String message, JSONObject reply) throws Exception {
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void platePhotoResolvesEveryCodeInTheEnginesOrder() throws Exception {
        assertResolves(recognize(null, photo("plates.png")), "京A12345", "粤B8C9D7");
    }

    @Test
    public void vinPhotoResolvesMendedVinsOnceInFirstSeenOrderAndSkipsLongerRuns() throws Exception {
        // Its lines: LFV2A2IK6P3O41538, WDD2050421R123456, LFV2A21K6P3041538, LSVAU2180N21832945.
        assertResolves(recognize("vin", photo("vin.png")), "LFV2A21K6P3041538", "WDD2050421R123456");
    }

    @Test
    public void badPhotosAndEngineFailuresRejectEachWithItsOwnMessage() throws Exception {
        assertRejects("图片格式或大小无效", recognize("plate", "https://example.com/plate.png"));
        // 6,000,000 characters decode to 4,500,000 bytes. They are rejected with the same message
        // as a URL that is not a data URL.
        assertRejects("图片格式或大小无效", recognize("plate", "data:image/png;base64," + "A".repeat(6000000)));
        // This passes the format check but gives no readable photo, so it gets a message of its
        // own.
        assertRejects("照片无法读取", recognize("plate", "data:image/png;base64,aGVsbG8="));
        // Tesseract refuses an image over 32767 pixels wide.
        assertRejects("本地车牌识别失败，请靠近车牌重拍", recognize("plate", photo("too-wide.png")));
        // The same engine failure gets a different message on the VIN path.
        assertRejects("本地识别失败，请靠近车牌重新拍摄", recognize("vin", photo("too-wide.png")));
    }
}

/*
 * Checks the payment plugin through the page bridge: availability, a well-formed order reaching
 * the SDK, and the rejection of each malformed field.
 */
package com.melvotia.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatPaymentPluginTest {
    private final Page page = new Page();

    /**
     * Each call builds a fresh order, so each check can spoil one field.
     */
    private static JSONObject order() throws Exception {
        return new JSONObject().put("appId", "wx0123456789abcdef").put("partnerId", "1900000109")
                .put("prepayId", "wx201410272009395522657a690389285100").put("packageValue", "Sign=WXPay")
                .put("timeStamp", "1412000000").put("nonceStr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS")
                .put("sign", "C380BEC2BFD727A4B6845133519F3AD6");
    }

    private String payRejection(JSONObject order) throws Exception {
        return page.call("WechatPayment", "pay", order).getJSONObject("error").getString("message");
    }

    @Test
    public void availableResolvesSupported() throws Exception {
        assertTrue(page.call("WechatPayment", "available", new JSONObject()).getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void payHandsAValidOrderToTheSdkWhichFindsNoWechat() throws Exception {
        // The test device has no payment app installed, so a valid order ends with the install
        // message.
        assertEquals("请先安装微信，再继续支付", payRejection(order()));
    }

    @Test
    public void payRejectsParametersOfTheWrongShape() throws Exception {
        // Each pair spoils one field: a non-hex character in appId, a five-digit partnerId, a
        // different packageValue, a nine-digit timeStamp and an empty sign.
        String[][] wrong = {{"appId", "wx0123456789abcdeg"}, {"partnerId", "12345"}, {"packageValue", "prepay_id=1"},
                {"timeStamp", "141200000"}, {"sign", ""}};
        for (String[] parameter : wrong) {
            // The field name is the assertion message, so a failure shows which spoiled field was
            // accepted.
            assertEquals(parameter[0], "支付参数无效，请重新核实订单", payRejection(order().put(parameter[0], parameter[1])));
        }
    }
}

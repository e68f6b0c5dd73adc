/*
 * Lets the web page start a WeChat Pay app payment. available always reports support. pay checks
 * the format of the order fields the page supplies, then hands a PayReq to the WeChat SDK on the
 * UI thread. The call resolves with launched true as soon as WeChat accepts the request, not when
 * payment completes; the page learns the outcome later, prompted by MainActivity's payment-return
 * event on resume.
 */
package com.melvotia.staff;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPayment")
public class WechatPaymentPlugin extends Plugin {
    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        // Hard-coded; whether WeChat is installed is only checked inside pay.
        result.put("supported", true);
        call.resolve(result);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        final String appId = call.getString("appId", "");
        final PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = call.getString("partnerId", "");
        request.prepayId = call.getString("prepayId", "");
        request.packageValue = call.getString("packageValue", "");
        request.nonceStr = call.getString("nonceStr", "");
        request.timeStamp = call.getString("timeStamp", "");
        request.sign = call.getString("sign", "");
        // Format checks only: appId must be "wx" plus 16 hex digits, partnerId 6 to 32 digits,
        // timeStamp exactly 10 digits, and packageValue the literal Sign=WXPay; the signature
        // itself is not verified here.
        if (!appId.matches("wx[0-9a-fA-F]{16}") || !request.partnerId.matches("[0-9]{6,32}")
            || request.prepayId.isEmpty() || !"Sign=WXPay".equals(request.packageValue)
            || !request.timeStamp.matches("[0-9]{10}") || request.nonceStr.isEmpty() || request.sign.isEmpty()) {
            call.reject("支付参数无效，请重新核实订单");
            return;
        }
        getActivity().runOnUiThread(() -> {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
            try {
                if (!api.isWXAppInstalled()) {
                    call.reject("请先安装微信，再继续支付");
                    return;
                }
                // registerApp must succeed before sendReq runs; a false from either gives the same
                // rejection.
                if (!api.registerApp(appId) || !api.sendReq(request)) {
                    call.reject("未能打开微信支付，请核对微信版本和应用配置");
                    return;
                }
                JSObject result = new JSObject();
                result.put("launched", true);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("暂时无法打开微信支付，请稍后在原订单继续付款");
            } finally {
                // Runs on every exit path, including the early rejections, releasing this per-call
                // API instance.
                api.detach();
            }
        });
    }
}

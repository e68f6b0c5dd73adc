/*
 * Exposes two methods to the web layer through the Capacitor bridge: one passes the user's privacy
 * consent to MainActivity, and the other reads a data-URL photo and returns text candidates found
 * in it. The photo is Base64-decoded into a Bitmap. By default it goes to the HyperLPR3 plate
 * recognizer, which runs synchronously under a class-wide lock and is initialized once per
 * process. When kind is "vin", it goes instead to an ML Kit Chinese text recognizer whose
 * asynchronous result is filtered with a regular expression. Both paths resolve with a candidates
 * array and local set to true, and recycle the bitmap when done.
 */
package com.melvotia.staff;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.hyperai.hyperlpr3.HyperLPR3;
import com.hyperai.hyperlpr3.bean.HyperLPRParameter;
import com.hyperai.hyperlpr3.bean.Plate;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "LocalPlate")
public class LocalPlatePlugin extends Plugin {
    /**
     * Shared by every plugin instance and read or written only while holding the LocalPlatePlugin
     * class lock; it becomes true only after init returns, so a throwing init is retried on the
     * next call.
     */
    private static boolean ready = false;

    @PluginMethod
    public void privacyAccepted(PluginCall call) {
        // If the plugin is hosted by another activity, the consent is dropped; the call resolves
        // either way.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onPrivacyAccepted();
        }
        call.resolve();
    }

    @PluginMethod
    public void recognize(PluginCall call) {
        // Any kind other than exactly "vin", including a missing one, selects plate recognition.
        final boolean vin = "vin".equals(call.getString("kind", "plate"));
        String imageData = call.getString("image", "");
        // A missing image becomes the empty default and fails the prefix test, and the length cap
        // bounds how much Base64 text is decoded in memory.
        if (imageData.length() > 6000000 || !imageData.startsWith("data:image/")) {
            call.reject("图片格式或大小无效");
            return;
        }
        try {
            // Everything after the first comma is the payload; malformed Base64 throws
            // IllegalArgumentException, which the outer catch turns into a rejection.
            byte[] imageBytes = Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // decodeByteArray returns null when the bytes are not an image format it can read.
            if (bitmap == null) {
                call.reject("照片无法读取");
                return;
            }
            if (!vin) {
                try {
                    // The lock serializes both the one-time init and every recognition call on the
                    // shared HyperLPR3 singleton.
                    synchronized (LocalPlatePlugin.class) {
                        if (!ready) {
                            HyperLPR3.getInstance().init(getContext(), new HyperLPRParameter()
                                    .setDetLevel(1)
                                    .setMaxNum(5)
                                    .setRecConfidenceThreshold(0.85f));
                            ready = true;
                        }
                        Plate[] plates = HyperLPR3.getInstance().plateRecognition(bitmap, 0, 3);
                        JSArray candidates = new JSArray();
                        // Codes are added in the order the recognizer returns them, and duplicates
                        // are kept on this path.
                        for (Plate plate : plates) {
                            candidates.put(plate.getCode());
                        }
                        JSObject result = new JSObject();
                        result.put("candidates", candidates);
                        result.put("local", true);
                        call.resolve(result);
                    }
                } catch (Exception e) {
                    call.reject("本地车牌识别失败，请靠近车牌重拍");
                } finally {
                    // Runs after success and after a caught failure alike, since the synchronous
                    // path is finished with the bitmap here.
                    bitmap.recycle();
                }
                return;
            }
            // The recognizer and bitmap are released in the completion listener rather than here,
            // because processing finishes asynchronously.
            final TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(text -> {
                        // A VIN read on several lines is kept once, in first-seen order.
                        LinkedHashSet<String> candidates = new LinkedHashSet<>();
                        // In the VIN case, exactly 17 characters from the VIN alphabet are taken,
                        // and the lookarounds forbid an extra letter or digit on either side, so
                        // an 18-character run yields no match.
                        Pattern pattern = Pattern.compile(vin
                                ? "(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])"
                                : "[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-HJ-NP-Z0-9]{5,6}");
                        for (Text.TextBlock block : text.getTextBlocks()) {
                            for (Text.Line line : block.getLines()) {
                                // Cleaning is per line, so groups split by spaces, dots or hyphens
                                // join into one run, but a VIN broken across two recognized lines
                                // is not found.
                                String value = line.getText().toUpperCase(Locale.ROOT).replaceAll("[\\s·•.\\-]", "");
                                if (vin) {
                                    // VIN 不含 I、O、Q，把易混字符改成数字
                                    value = value.replace('O', '0').replace('Q', '0').replace('I', '1');
                                }
                                Matcher matcher = pattern.matcher(value);
                                // find() loops so a line holding two separated VINs yields both.
                                while (matcher.find()) {
                                    candidates.add(matcher.group());
                                }
                            }
                        }
                        JSArray values = new JSArray();
                        for (String candidate : candidates) values.put(candidate);
                        JSObject result = new JSObject();
                        result.put("candidates", values);
                        result.put("local", true);
                        call.resolve(result);
                    })
                    .addOnFailureListener(e -> call.reject("本地识别失败，请靠近车牌重新拍摄"))
                    .addOnCompleteListener(task -> { recognizer.close(); bitmap.recycle(); });
        } catch (Exception e) {
            // Catches decode failures and errors thrown while starting ML Kit; exceptions inside
            // the listeners do not reach this catch.
            call.reject("照片处理失败，请重新拍摄");
        }
    }
}

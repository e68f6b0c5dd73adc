// Stand-in for the HyperLPR3 plate engine, which is not served: it reads the bitmap with Tesseract
// and answers the plate-shaped codes found, in reading order, at most maxNum.
package com.hyperai.hyperlpr3;

import android.content.Context;
import android.graphics.Bitmap;

import com.hyperai.hyperlpr3.bean.HyperLPRParameter;
import com.hyperai.hyperlpr3.bean.Plate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Tesseract;

public class HyperLPR3 {
    private static final HyperLPR3 INSTANCE = new HyperLPR3();
    private static final Pattern PLATE = Pattern.compile(
            "[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-HJ-NP-Z0-9]{5,6}");
    private HyperLPRParameter parameter;

    public static HyperLPR3 getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores the settings here; the real engine loads its models with the context.
     */
    public void init(Context context, HyperLPRParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Rotation and format are ignored here, unlike in the real engine.
     */
    public Plate[] plateRecognition(Bitmap bitmap, int rotation, int format) throws Exception {
        if (parameter == null) throw new IllegalStateException("not initialised");
        List<Plate> plates = new ArrayList<>();
        for (List<String> block : Tesseract.read(bitmap)) {
            for (String line : block) {
                Matcher matcher = PLATE.matcher(line.replaceAll("[^\\p{IsHan}A-Z0-9]", ""));
                while (matcher.find() && plates.size() < parameter.getMaxNum()) plates.add(new Plate(matcher.group()));
            }
        }
        return plates.toArray(new Plate[0]);
    }
}

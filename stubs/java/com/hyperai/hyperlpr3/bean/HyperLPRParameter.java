// Stand-in for HyperLPR3's engine settings. The Tesseract stand-in has no detection level or
// confidence, so only maxNum is used.
package com.hyperai.hyperlpr3.bean;

public class HyperLPRParameter {
    private int maxNum = 1;

    public HyperLPRParameter setDetLevel(int detLevel) {
        return this;
    }

    public HyperLPRParameter setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public HyperLPRParameter setRecConfidenceThreshold(float threshold) {
        return this;
    }

    public int getMaxNum() {
        return maxNum;
    }
}

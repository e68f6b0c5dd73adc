// Stand-in for HyperLPR3's recognized plate.
package com.hyperai.hyperlpr3.bean;

public class Plate {
    /**
     * Only the code is kept here; the real Plate also has a type and a confidence.
     */
    private final String code;

    public Plate(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Holds per-component firmware names or version strings for the glasses; the three-argument
 * constructor leaves lut and osd null, which OtaHelper's empty checks treat as absent.
 */
package com.beltetec.glasses.servicesdk.helper;

public class OtaBean {
    public String mcu;
    public String dp;
    public String dsp;
    public String lut;
    public String osd;

    public OtaBean(String mcu, String dp, String dsp) {
        this.mcu = mcu;
        this.dp = dp;
        this.dsp = dsp;
    }

    public OtaBean(String mcu, String dp, String dsp, String lut, String osd) {
        this.mcu = mcu;
        this.dp = dp;
        this.dsp = dsp;
        this.lut = lut;
        this.osd = osd;
    }
}

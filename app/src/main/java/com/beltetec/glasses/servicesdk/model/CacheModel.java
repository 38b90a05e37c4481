/*
 * A mutable holder for glasses and customer identifiers, the packaging serial, supported display
 * modes, and mcu, dp and dsp firmware values; every field starts null.
 */
package com.beltetec.glasses.servicesdk.model;

import java.util.List;

public class CacheModel {

    public String glassesSN;
    public String glassesID;

    public String customerSN;
    public String customerID;

    public String productWrapBoxSN;
    public List<Integer> supportedDisplayMode;
    public String mcu;
    public String dp;
    public String dsp;

    public CacheModel() {
    }

}

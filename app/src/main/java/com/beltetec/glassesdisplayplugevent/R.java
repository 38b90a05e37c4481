package com.beltetec.glassesdisplayplugevent;

public final class R {
  private R() {
  }

  public static final class xml {
    private xml() {
    }

    public static final int glasses_device_filter = 0x7f130001;

    public static final int glasses_device_filter_not_ella = 0x7f130002;
  }
}

package com.beltetec.evapro.autologcat;

public final class R {
  private R() {}
}

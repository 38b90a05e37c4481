package com.beltetec.apiservice;

public final class R {
  private R() {}
}

package com.beltetec.logcontrol;

public final class R {
    private R() {}
}

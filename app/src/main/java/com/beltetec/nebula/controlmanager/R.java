package com.beltetec.nebula.controlmanager;

public final class R {
    private R() {}
}

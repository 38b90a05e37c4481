/*
 * Bundle keys and callbacks through which devices hand event bytes to their user.
 */
package com.beltetec.sdk.controller;

import android.os.Bundle;

public interface IControllerEventCallback {
    static final String DATA_EVENT = "data_event";
    static final String TOUCH_EVENT = "touch_event";
    void on3DFEvent(Bundle eventData);
    void onTouchEvent(Bundle eventData);
}

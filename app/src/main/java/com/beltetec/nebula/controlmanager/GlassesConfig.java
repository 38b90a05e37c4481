/*
 * Carries two settings that GlassesManager reads: whether activity pause and resume are forwarded
 * to the SDK, and which glasses types must not be started. Values are set on a Builder and copied
 * into the config by build(). The list is stored by reference as given, and a null list means no
 * type is excluded.
 */
package com.beltetec.nebula.controlmanager;

import com.beltetec.logcontrol.LogControl;

import java.util.List;

public class GlassesConfig {
    private final boolean autoPauseResume;
    private final List<Integer> notSupportDevices;

    public GlassesConfig(Builder builder) {
        autoPauseResume = builder.autoPauseResume;
        notSupportDevices = builder.notSupportDevices;
    }

    public boolean isAutoPauseResume() {
        return autoPauseResume;
    }

    public List<Integer> getNotSupportDevices() {
        return notSupportDevices;
    }

    public static class Builder {
        /**
         * Defaults to true, so a config built without calling this forwards pause and resume.
         */
        private boolean autoPauseResume = true;
        private List<Integer> notSupportDevices;

        public Builder autoPauseResume(boolean result) {
            LogControl.d("result = " + result);
            autoPauseResume = result;
            return this;
        }

        /**
         * GlassesManager compares these values with the type from
         * GlassesTypeUtil.checkGlassesType. For example, a list holding 3 stops a start on type-3
         * glasses and returns the state to uninitialized.
         */
        public Builder notSupportDevices(List<Integer> notSupportDevices) {
            LogControl.d("notSupportDevices = "+notSupportDevices);
            this.notSupportDevices = notSupportDevices;
            return this;
        }

        public GlassesConfig build() {
            return new GlassesConfig(this);
        }
    }
}

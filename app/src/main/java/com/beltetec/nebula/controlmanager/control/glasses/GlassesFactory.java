/*
 * Picks the glasses model: glassType 1 gives EllaGlasses, and any other value gives AirGlasses.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

public class GlassesFactory {
    public static IGlasses create(int glassType,IGlasses.IPermissionResult modelPermission) {
        if (glassType == 1) {
            return new EllaGlasses(modelPermission);
        }
        return new AirGlasses(modelPermission);
    }
}

/*
 * Robolectric test that plugs simulated glasses, calls init on an OtaManager, and waits up to 20
 * seconds for permission.flag. It then checks which USB permissions were requested and in what
 * order, that api found its devices, and what each OtaManager call returns.
 */
package ai.nreal.glasses.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.beltetec.host.Glasses;
import com.beltetec.host.ShadowUsbSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * B4: OtaManager's calls answer from the glasses, api finds the glasses' parts, and the
 * permission receiver asks for them one at a time in its order (after the audio part that
 * polling asks for first).
 */
@RunWith(RobolectricTestRunner.class)
public class OtaLibraryTest {

    @Test
    public void otaManagerAnswersFromTheGlasses() {
        Context app = RuntimeEnvironment.getApplication();
        // without the camera permission the app's own connect asks for nothing, so only the OTA
        // library's requests are seen
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Glasses.plugElla(true, false);
        OtaManager ota = new OtaManager(app);
        ota.init(1);
        // The assertion needs runUntil to report that permission.flag became true within the
        // 20-second limit.
        assertTrue(Glasses.runUntil(() -> permission.flag, Duration.ofSeconds(20)));

        // Only request actions with the GRANT_USB_ prefix are kept, with the prefix cut off, so a
        // recorded GRANT_USB_RGB entry becomes "RGB"; the list keeps the order in which the
        // requests were recorded.
        List<String> asked = ShadowUsbSystem.requests.stream()
                .filter(a -> a.startsWith("ai.nreal.glasses.control.Sdk.GRANT_USB_"))
                .map(a -> a.substring("ai.nreal.glasses.control.Sdk.GRANT_USB_".length()))
                .collect(Collectors.toList());
        assertEquals(List.of("AUDIO", "OV580", "RGB", "HID"), asked);
        assertNotNull(api.videoDevice);
        assertNotNull(api.rgbDevice);
        assertTrue(api.mcuTtyMode);

        assertEquals("G1SN00001#A", ota.getGlassSn(0));
        assertEquals("05.5.08.059_20240228", ota.readFWVersion(0));
        assertEquals("02.4.00.018", ota.readDpVersion());
        assertEquals("STANDIN-SKU", ota.getSku());
        assertEquals(0, ota.getCameraStatus());
        assertEquals(0, ota.setGlassToBoot());
        assertTrue(ota.checkServiceReady());
        assertEquals(-1, ota.getOtaNum(null));
        assertFalse(ota.isNative());
        assertNotNull(ota.getSdkGlassType());

        // The round trip needs setUsbConfig to return 0 and a fresh getUsbConfig to show uvc0 as
        // 1, so the change must persist. getUsbConfig must not return null here, or config.uvc0
        // throws.
        UsbConfigList config = ota.getUsbConfig();
        config.uvc0 = 1;
        config.enable = 1;
        assertEquals(0, ota.setUsbConfig(config));
        assertEquals(1, ota.getUsbConfig().uvc0);
        ota.release();
    }
}

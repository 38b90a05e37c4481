/*
 * Checks GlassesTypeUtil's mapping from USB vendor and product ids to glasses types. It tests
 * single devices first, then whatever the fake USB system has attached.
 */
package com.beltetec.glassesdisplayplugevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** GlassesTypeUtil's id rules: Ella before Air, the Air table, custom and flora ids, others, boot ids. */
@RunWith(RobolectricTestRunner.class)
public class GlassesTypeRulesTest {

    @Test
    public void usbIdsGiveGlassesTypes() {
        assertEquals(1, type(0x483, 0x5740));
        assertEquals(1, type(0x486, 0x573c));
        // The vendor alone is not enough: an unknown product under a known vendor gives -1.
        assertEquals(-1, type(0x483, 0x1234));
        assertEquals(2, type(0x3318, 0x423));
        assertEquals(11, type(0x3318, 0x442));
        assertEquals(5, type(0x5343, 0x200));
        assertEquals(1002, type(0x109b, 0x6003));
        // Product 0x6002 gives 1002 under any vendor, while 0x6003 does so only under vendor
        // 0x109b.
        assertEquals(1002, type(0x1234, 0x6002));
        assertEquals(-1, type(0x1234, 0x6003));
        assertEquals(-1, GlassesTypeUtil.checkGlassesType(null));

        assertEquals(-1, GlassesTypeUtil.checkGlassesType());
        assertFalse(GlassesTypeUtil.isOtherXREALGlasses());
        Glasses.plug(true, Glasses.device(0x3318, 0x999, 1));
        // An unknown product under vendor 0x3318 gets no type but still counts for
        // isOtherXREALGlasses. checkBootUsb stays false for it and for an empty list.
        assertEquals(-1, GlassesTypeUtil.checkGlassesType());
        assertTrue(GlassesTypeUtil.isOtherXREALGlasses());
        assertFalse(GlassesTypeUtil.checkBootUsb());
        assertFalse(GlassesTypeUtil.checkBootUsb(Collections.emptyList()));
        Glasses.plug(true, Glasses.device(0x3318, 0x43F, 1));
        assertEquals(10, GlassesTypeUtil.checkGlassesType());
        assertFalse(GlassesTypeUtil.isOtherXREALGlasses());
        assertTrue(GlassesTypeUtil.checkBootUsb());
    }

    private static int type(int vid, int pid) {
        UsbDevice device = Glasses.device(vid, pid, 1);
        return GlassesTypeUtil.checkGlassesType(device);
    }
}

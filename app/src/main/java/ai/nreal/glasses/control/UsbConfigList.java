/*
 * Carries the five USB function switches between OtaManagerWrap and the native layer; the native
 * array order is the field order mtp, ncm, ecm, uvc0, enable.
 */
package ai.nreal.glasses.control;

/**
 * The USB functions of the glasses; 1 turns a function on. enable=1 asks the glasses to apply the
 * list.
 */
public class UsbConfigList {
    public int mtp;
    public int ncm;
    public int ecm;
    public int uvc0;
    public int enable;

    @Override
    public String toString() {
        return "UsbConfigList{mtp=" + mtp + ", ncm=" + ncm + ", ecm=" + ecm + ", uvc0=" + uvc0 + ", enable=" + enable + '}';
    }
}

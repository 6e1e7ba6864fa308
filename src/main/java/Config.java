/**
 * Build/device settings.
 */
public class Config {

    /*
     * True if MathUtil's drawing effects (beginEffect/setEffectParam/endEffect: effect 12 draws the
     * floating texts with an alpha that fades from 255 to 0) take effect on this device. MIDP 2.0 cannot
     * blend what a Sprite draws on a Graphics, and MathUtil only keeps the effect state on this host,
     * so the floating texts are drawn without the fade calls.
     */
    public static final boolean effectsSupported = false;
}

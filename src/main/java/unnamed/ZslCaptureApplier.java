/*
 * Applies use-case settings to a capture builder. For image capture it adds a zero-shutter-lag
 * request option, but only when the ImageCapturePixelHDRPlusQuirk is present. Callers share the
 * singleton instance.
 */
package unnamed;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.compat.quirk.ImageCapturePixelHDRPlusQuirk;

public final class ZslCaptureApplier extends BaseConfigApplier {
    public static final ZslCaptureApplier instance = new ZslCaptureApplier();

    @Override
    public final void apply(final UseCaseSettings config, final CaptureBuilder builder) {
        config.getClass();
        // The base options are applied first, even when the config turns out not to be a
        // CaptureSettings and only an argument error is logged.
        super.apply(config, builder);
        if (config instanceof CaptureSettings) {
            MutableOptionSet options = MutableOptionSet.create();

            // Without the quirk, or without a capture mode, the option set stays empty but is
            // still added to the builder below.
            if (TransportHolder.getTransport().get(ImageCapturePixelHDRPlusQuirk.class) != null) {
                OptionSource captureConfig = (CaptureSettings) config;

                OptionKey option = CaptureSettings.CAPTURE_MODE;
                if (captureConfig.containsOption(option)) {
                    CaptureRequest.Key<Boolean> key;
                    Boolean bool = Boolean.TRUE;

                    // Mode 1 disables ZSL, mode 0 enables it.
                    switch ((Integer) captureConfig.retrieveOption(option)) {
                        // Case 1 has no break: it sets FALSE and falls into case 0, which inserts
                        // the value. Entering at case 0 inserts TRUE, and any other mode inserts
                        // nothing.
                        case 1:
                            key = CaptureRequest.CONTROL_ENABLE_ZSL;

                            bool = Boolean.FALSE;
                        case 0:
                            key = CaptureRequest.CONTROL_ENABLE_ZSL;

                            options.insertOption(RequestOptions.keyOf(key), bool);
                            break;
                    }
                }
            }
            builder.addOptions(new OptionBundle(OptionSnapshots.of(options)));
        } else {
            EdgeLog.argumentError("config is not ImageCaptureConfig");
        }
    }
}

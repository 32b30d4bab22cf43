/*
 * Chooses and wraps a capture session implementation. The Builder inspects two quirk holders once
 * in its constructor and fixes useProcessor. build then creates a QuirkAwareSession when that flag
 * is set and a BasicSession otherwise, and hands the result to the wrapper, which exposes it
 * through impl.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import androidx.camera.core.impl.DeferrableSurface;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import params.SessionSetup;
import quirks.Auto3AQuirk;
import quirks.DynamicRangeQuirk;
import quirks.LowLightQuirk;
import quirks.VendorExtenderQuirk;
import workarounds.DatabaseHolder;
import workarounds.SessionQuirkCheck;

public final class CaptureSessionWrapper {

    public final SessionImplementation impl;

    public CaptureSessionWrapper(final BasicSession impl) {
        this.impl = impl;
    }

    public interface SessionImplementation {
        boolean stop();

        ListenableFuture<Void> createCaptureSession(
                final CameraDevice cameraDevice, final SessionSetup sessionConfig,
                final List<DeferrableSurface> outputs);

        ListenableFuture prepare(final ArrayList outputs);
    }

    public static final class Builder {

        public final ScheduledExecutorService scheduledExecutor;
        /**
         * Decided once in the constructor and read on each build call, so every wrapper built by
         * one Builder gets the same implementation type.
         */
        public final boolean useProcessor;
        public final ConfigProvider configProvider;
        public final Executor executor;
        public final DatabaseHolder characteristics;
        public final DatabaseHolder extendedCharacteristics;
        public final Handler handler;

        public Builder(final Handler handler, final ConfigProvider configProvider,
                       final DatabaseHolder characteristics, final DatabaseHolder extendedCharacteristics,
                       final Executor executor, final ScheduledExecutorService scheduledExecutor) {
            this.executor = executor;
            this.scheduledExecutor = scheduledExecutor;
            this.handler = handler;
            this.configProvider = configProvider;
            this.characteristics = characteristics;
            this.extendedCharacteristics = extendedCharacteristics;

            // Three quirks make processing possible: a dynamic range quirk in
            // extendedCharacteristics, or an auto-3A or low-light quirk in characteristics.
            final boolean hasDynamicRange = extendedCharacteristics.contains(DynamicRangeQuirk.class);
            final boolean hasAuto3A = characteristics.contains(Auto3AQuirk.class);
            final boolean hasLowLight = characteristics.contains(LowLightQuirk.class);
            final boolean canProcess = hasDynamicRange || hasAuto3A || hasLowLight;

            boolean usesVendorExtender = false;
            // Any one of these turns useProcessor on: canProcess, a SessionQuirkCheck over
            // characteristics reporting required, or a non-null VendorExtenderQuirk entry. For
            // example, a low-light quirk alone is enough, while none of the three leaves the flag
            // false.
            if (canProcess
                    || new SessionQuirkCheck(characteristics).required
                    || extendedCharacteristics.get(VendorExtenderQuirk.class) != null) {
                usesVendorExtender = true;
            }

            this.useProcessor = usesVendorExtender;
        }

        public final CaptureSessionWrapper build() {
            BasicSession sessionImplementation;
            if (useProcessor) {
                final DatabaseHolder characteristicsCompat = characteristics;
                final DatabaseHolder extendedCharacteristicsCompat = extendedCharacteristics;
                final ConfigProvider configProvider2 = configProvider;
                final Executor executor2 = this.executor;
                final ScheduledExecutorService scheduledExecutor2 = scheduledExecutor;
                final Handler handler2 = this.handler;

                // The quirk-aware path also receives both characteristic holders; the basic path
                // below gets only the config provider, the executors and the handler.
                sessionImplementation = new QuirkAwareSession(
                    handler2, configProvider2, characteristicsCompat,
                    extendedCharacteristicsCompat, executor2,
                    scheduledExecutor2);
            }
            else {
                final ConfigProvider configProvider2 = configProvider;
                final Executor executor2 = this.executor;
                final ScheduledExecutorService scheduledExecutor2 = scheduledExecutor;
                final Handler handler2 = this.handler;
                sessionImplementation = new BasicSession(configProvider2, executor2, scheduledExecutor2, handler2);
            }

            return new CaptureSessionWrapper(sessionImplementation);
        }
    }
}

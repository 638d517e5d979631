/*
 * Exercises camera helpers under Robolectric: resolving a use case to its UseCaseType, the ZSL
 * applier that reads the capture mode and a device quirk, the capture dispatcher that routes
 * results and events to subscribers, the surface callback that stores completers, and camera id
 * and interop config checks. The ZSL test replaces the static TransportHolder.transport. The
 * dispatcher test depends on call order: subscribers are added, start marks are set, and then
 * results arrive.
 */
package unnamed;

import static org.junit.Assert.*;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.camera.camera2.compat.quirk.ImageCapturePixelHDRPlusQuirk;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPiecesTest {
    /**
     * A plain named subclass that typeOf must report as VIDEO_CAPTURE, while an anonymous
     * CameraUseCase subclass must come back UNDEFINED.
     */
    static class VideoCapture extends CameraUseCase {}

    @Test
    public void typeOfTellsEachKind() {
        assertEquals(UseCaseType.PREVIEW, UseCaseTypeResolver.typeOf(new PreviewUseCase()));
        assertEquals(UseCaseType.IMAGE_CAPTURE, UseCaseTypeResolver.typeOf(new ImageCaptureUseCase()));
        assertEquals(UseCaseType.IMAGE_ANALYSIS, UseCaseTypeResolver.typeOf(new ImageAnalysisUseCase()));
        assertEquals(UseCaseType.VIDEO_CAPTURE, UseCaseTypeResolver.typeOf(new VideoCapture()));
        assertEquals(UseCaseType.STREAM_SHARING, UseCaseTypeResolver.typeOf(new StreamSharingUseCase()));
        assertEquals(UseCaseType.UNDEFINED, UseCaseTypeResolver.typeOf(new CameraUseCase() {}));
    }

    /**
     * Runs the applier on settings that hold only CAPTURE_MODE, checks that the mode is copied
     * into the builder, and returns the ZSL request option, or null when the applier set none.
     */
    private static Object zslFor(int mode) {
        MutableOptionSet options = MutableOptionSet.create();
        options.insertOption(CaptureSettings.CAPTURE_MODE, mode);
        CaptureBuilder builder = new CaptureBuilder();
        ZslCaptureApplier.instance.apply(new CaptureSettings(options), builder);
        assertEquals(mode, builder.options.get(CaptureSettings.CAPTURE_MODE));
        return builder.options.get(RequestOptions.keyOf(CaptureRequest.CONTROL_ENABLE_ZSL));
    }

    @Test
    public void zslFollowsCaptureModeOnlyWithTheQuirk() {
        // With no quirk registered, the applier must leave ZSL unset even for mode 0.
        assertNull(TransportHolder.getTransport().get(ImageCapturePixelHDRPlusQuirk.class));
        assertNull(zslFor(0));
        // Swaps the shared transport for one holding the quirk, so the applier's later lookups
        // find it.
        TransportHolder.transport = new Transport(List.of(new ImageCapturePixelHDRPlusQuirk()));
        // With the quirk, mode 0 turns ZSL on, mode 1 turns it off, and mode 2 leaves it unset.
        assertEquals(true, zslFor(0));
        assertEquals(false, zslFor(1));
        assertNull(zslFor(2));
        // Settings that are a plain UseCaseSettings rather than CaptureSettings are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ZslCaptureApplier.instance.apply(
                new UseCaseSettings(MutableOptionSet.create()), new CaptureBuilder()));
    }

    /**
     * Records each outcome code it is sent; isDone turns true at the first code. The test also
     * sets cancelled directly to mimic a caller who gave up.
     */
    static class Sink implements ResultSink {
        final List<Integer> codes = new ArrayList<>();
        boolean cancelled;
        public boolean isDone() { return !codes.isEmpty(); }
        public boolean isCancelled() { return cancelled; }
        public void send(CaptureOutcome outcome) { codes.add(outcome.code); }
        public void cancel() { cancelled = true; }
    }

    /**
     * Builds a result carrying the given sensor timestamp; the frame number is written by
     * reflection into the private mFrameNumber field.
     */
    private static CaptureResultWrapper result(long frame, long sensorNs) {
        CaptureResult r = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, sensorNs).build();
        ReflectionHelpers.setField(r, "mFrameNumber", frame);
        return new CaptureResultWrapper(r);
    }

    /**
     * Adds a subscriber whose filter matches only wantedFrame; frames and nanos are its two
     * limits, either of which may be null.
     */
    private static Sink subscribe(CaptureDispatcher d, long wantedFrame, Long frames, Long nanos) {
        Sink sink = new Sink();
        d.listeners.add(new CaptureSubscriber(sink,
                r -> r.captureResult.getFrameNumber() == wantedFrame, frames, nanos));
        return sink;
    }

    @Test
    public void dispatcherSendsOutcomesFromItsStartMark() {
        // Four sinks share one dispatcher: match waits for frame 12, frames and time wait for
        // frame 99 under a 3-frame or a 500 ns limit, and gone waits for frame 10 with no limit.
        CaptureDispatcher d = new CaptureDispatcher();
        Sink match = subscribe(d, 12, 3L, 500L), frames = subscribe(d, 99, 3L, null),
                time = subscribe(d, 99, null, 500L), gone = subscribe(d, 10, null, null);
        d.dispatchCaptureResult(100, result(10, 1000));
        d.startTiming(() -> 100);
        d.startTiming(() -> 300);
        // After the two start marks, this dispatch of frame 10 must still not reach gone.
        d.dispatchCaptureResult(50, result(10, 1000));
        assertTrue(gone.codes.isEmpty());
        gone.cancelled = true;
        // gone is now cancelled, and completing a capture drops it from the list, leaving 3
        // subscribers.
        d.onCaptureCompleted(() -> 100, 1, result(10, 1000));
        assertEquals(3, d.listeners.size());
        // An event carrying frame 12 gives match its outcome, code 0.
        d.onEvent(() -> 200, 2, new CaptureEvent(result(12, 1100)));
        assertEquals(List.of(0), match.codes);
        // Frame 14 at 1400 ns is expected to end only the frame-limited subscriber, with code 1;
        // the time-limited one keeps waiting.
        d.dispatchCaptureResult(300, result(14, 1400));
        assertEquals(List.of(1), frames.codes);
        // Frame 13 at 1600 ns ends the time-limited subscriber with code 2; every finished
        // subscriber has left the list, and gone never received a code.
        d.dispatchCaptureResult(400, result(13, 1600));
        assertEquals(List.of(2), time.codes);
        assertTrue(d.listeners.isEmpty() && gone.codes.isEmpty());
        Sink aborted = subscribe(d, 1, null, null);
        // Aborting cancels the sinks still subscribed.
        d.notifyAborted();
        assertTrue(aborted.cancelled);
    }

    @Test
    public void surfaceCallbackStoresCompleterById() {
        DeferrableSurface surface = new DeferrableSurface();
        CallbackToFutureAdapter.Completer termination = new CallbackToFutureAdapter.Completer(), close = new CallbackToFutureAdapter.Completer();
        // Callback id 0 stores the termination completer and returns a tag that embeds the
        // surface's toString; id 1 stores the close completer.
        assertEquals("DeferrableSurface-termination(" + surface + ")", new DeferrableSurfaceCallback(surface, 0).resolve(termination));
        new DeferrableSurfaceCallback(surface, 1).resolve(close);
        assertSame(termination, surface.terminationCompleter);
        assertSame(close, surface.closeCompleter);
    }

    @Test
    public void cameraIdRefusesABlankId() {
        CameraId.checkNotBlank("0");
        // A string of only whitespace counts as blank and is refused.
        assertThrows(IllegalArgumentException.class, () -> CameraId.checkNotBlank(" \t"));
        // Two configs compare equal when their retry timeouts hold the same value, and unequal
        // when the values differ.
        assertEquals(new CameraInteropConfig(null, null, new CameraOpenRetryTimeout(5_000_000L)),
                new CameraInteropConfig(null, null, new CameraOpenRetryTimeout(5_000_000L)));
        assertNotEquals(new CameraInteropConfig(null, null, new CameraOpenRetryTimeout(5_000_000L)),
                new CameraInteropConfig(null, null, new CameraOpenRetryTimeout(1L)));
    }
}

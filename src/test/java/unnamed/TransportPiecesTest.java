/*
 * Checks three transport pieces on their own: the backend registry's lookup by name and its reuse
 * of loaded backends, ForwardingCallback's hand-off through the main looper, and the field
 * descriptors the two proto encoders register.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RobolectricTestRunner.class)
public class TransportPiecesTest {
    @Test
    public void registryLoadsABackendOnceByName() {
        Context context = RuntimeEnvironment.getApplication();
        BackendRegistry registry = new BackendRegistry(context, new ContextBundle(context, new TimeSource(), new TimeSource()));
        // cct loads; asking again returns the very same instance, and an unknown name gives null.
        DeliveryBackend backend = registry.getBackend("cct");
        assertEquals("cct", backend.context.backendName);
        assertSame(backend, registry.getBackend("cct"));
        assertNull(registry.getBackend("unknown"));
    }

    @Test
    public void forwardingCallbackHandsEventsToTheExecutor() {
        List<Object> seen = new ArrayList<>();
        ForwardingCallback callback = new ForwardingCallback();
        callback.changeListener = seen::add;
        callback.clearListener = () -> seen.add("cleared");
        callback.onChanged(1, 7);
        callback.onCleared(1);
        // Nothing has arrived before the main looper runs, so events are queued rather than
        // delivered inline. Idling then delivers them in order, the change carrying its second
        // argument, 7.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7, "cleared"), seen);
    }

    @Test
    public void encodersRegisterTheirFields() {
        // The three-field encoder refuses encode with UnsupportedOperationException; this access
        // also initializes its class.
        assertThrows(UnsupportedOperationException.class, () -> ProtoThreeFieldEncoder.INSTANCE.encode("v", null));
        // Reading INSTANCE initializes the four-field encoder. The expected tags, 1 to 3 then 1 to
        // 4, show both encoders' fields in the registry in that order.
        ProtoFourFieldEncoder.INSTANCE.getClass();
        List<Integer> tags = new ArrayList<>();
        for (var d : DataEncoderRegistry.descriptors) {
            assertSame(ProtoFieldSpec.class, d.getKey());
            tags.add(((ProtoFieldConfig) d.getValue()).tag);
        }
        assertEquals(List.of(1, 2, 3, 1, 2, 3, 4), tags);
    }
}

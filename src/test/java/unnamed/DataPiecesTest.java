/*
 * Tests small data classes under Robolectric: Parcelable round trips, the proto message's dispatch
 * by operation code, array-backed map entries and AVL node links, coroutine marker passing, and
 * content observers, insets and lifecycle ordering. roundTrip also checks that each reader
 * consumes exactly the bytes its writer produced.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.MatrixCursor;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.WindowInsets;

import org.robolectric.RobolectricTestRunner;

import java.util.ConcurrentModificationException;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RobolectricTestRunner.class)
public class DataPiecesTest {
    /**
     * Writes the value, rewinds, and reads it back. Checking that the read position equals the
     * data size catches a reader that skips or adds a field.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelablesReadBackFieldByField() {
        // Flags interleaved with an array and a float test the field order; a null array must read
        // back as null, not empty.
        MixedFlagsParcelable m = roundTrip(new MixedFlagsParcelable(true, new byte[] {1, 2, 3}, false, 2.5f, true), MixedFlagsParcelable.CREATOR);
        assertTrue(m.firstFlag && !m.secondFlag && m.thirdFlag);
        assertArrayEquals(new byte[] {1, 2, 3}, m.data);
        assertEquals(2.5f, m.value, 0f);
        assertNull(roundTrip(new MixedFlagsParcelable(false, null, true, 0f, false), MixedFlagsParcelable.CREATOR).data);
        StringPairParcelable p = roundTrip(new StringPairParcelable("first", null), StringPairParcelable.CREATOR);
        assertEquals("first", p.first);
        assertNull(p.second);
    }

    @Test
    public void protoMessageDispatchesEachCase() {
        ProtoConfigMessage message = new ProtoConfigMessage();
        // Operation 6 returns the default instance registered in LiteMessage.defaultInstances; the
        // next asserts use it as the reference.
        Object defaults = message.dispatch(6, null);
        assertSame(LiteMessage.defaultInstances.get(ProtoConfigMessage.class), defaults);
        // Codes 1 to 5 are expected to give: the byte 1, null, a schema over the default instance,
        // a new instance distinct from the default, and a builder over the default.
        assertEquals((byte) 1, message.dispatch(1, null));
        assertNull(message.dispatch(2, null));
        assertSame(defaults, ((MessageSchema) message.dispatch(3, null)).defaultInstance);
        assertNotSame(defaults, message.dispatch(4, null));
        assertSame(defaults, ((MessageBuilder) message.dispatch(5, null)).defaultInstance);
    }

    @Test
    public void mapEntriesFollowTheirMap() {
        // Keys a and b with no values array; setValue on index 1 returns the old null and gives
        // the map a values array sized to its 2 keys.
        ArrayBackedMap map = new ArrayBackedMap(new Object[] {"a", "b"}, null);
        ArrayMapEntry entry = new ArrayMapEntry(map, 1);
        assertNull(entry.setValue("x"));
        assertEquals("b=x", entry.toString());
        assertEquals(2, map.values.length);
        // Bumping modCount invalidates an entry made earlier, so its next access throws
        // ConcurrentModificationException.
        map.modCount++;
        assertThrows(ConcurrentModificationException.class, entry::getKey);
        map.isReadOnly = true;
        assertThrows(UnsupportedOperationException.class, () -> new ArrayMapEntry(map, 0).setValue("y"));

        // A node built with the header as both neighbours links itself in, forming a two-element
        // ring with the header.
        AvlNode header = new AvlNode(true);
        AvlNode node = new AvlNode(false, null, "k", header, header);
        assertTrue(header.next == node && header.prev == node && node.next == header && node.prev == header);
        // The header accepts a null value, while an ordinary node rejects one with
        // NullPointerException.
        assertNull(header.setValue(null));
        assertThrows(NullPointerException.class, () -> node.setValue(null));
    }

    @Test
    public void coroutinePiecesPassMarkersThrough() {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // collectInto passes the suspension marker through unchanged and turns any other result
        // into Unit.
        assertSame(suspended, new SuspendingTransformImpl(0, null, null, (sink, c) -> suspended).collectInto(null, null));
        assertSame(Unit.INSTANCE, new SuspendingTransformImpl(0, null, null, (sink, c) -> "done").collectInto(null, null));
        // null is wrapped as the NullPlaceholder singleton; other values are wrapped as they are.
        assertSame(NullPlaceholder.INSTANCE, Sentinels.wrapValue(null).value);
        assertEquals("v", Sentinels.wrapValue("v").value);
    }

    @Test
    public void observersRequeryAndRefresh() {
        CursorHolder holder = new CursorHolder();
        holder.cursor = new MatrixCursor(new String[] {"c"});
        // A change requeries only when requeryEnabled is set and the cursor is still open.
        new ChangeObserver(holder).onChange(false);
        assertFalse(holder.requeried);
        holder.requeryEnabled = true;
        new ChangeObserver(holder).onChange(false);
        assertTrue(holder.requeried);
        holder.requeried = false;
        holder.cursor.close();
        new ChangeObserver(holder).onChange(false);
        assertFalse(holder.requeried);

        Refresher refresher = new Refresher();
        ChangeObserver observer = new ChangeObserver(refresher, new Handler());
        // With no loader set, a change does nothing and must not throw; once one is set, a single
        // change gives exactly one load.
        observer.onChange(false);
        int[] loads = {0};
        refresher.loader = () -> loads[0]++;
        observer.onChange(false);
        assertEquals(1, loads[0]);

        InsetsBuilderHolder insets = new InsetsBuilderHolder();
        insets.builder.setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4));
        // The inset values set on the builder must survive into the built wrapper.
        WindowInsetsWrapper built = insets.build();
        assertEquals(Insets.of(1, 2, 3, 4), built.impl.insets.getInsets(WindowInsets.Type.systemBars()));
        // STARTED counts as at least CREATED, but not the other way round.
        assertTrue(LifecycleState.STARTED.isAtLeast(LifecycleState.CREATED) && !LifecycleState.CREATED.isAtLeast(LifecycleState.STARTED));
    }
}

/*
 * Round-trips random messages through the FIDO U2F and Aperio BLE fragmenters and their
 * defragmenters, and checks how each defragmenter handles bad input. roundTrip subscribes to the
 * defragmenter's output before feeding it the fragments. Data and errors go into the same list, so
 * one element means the message was rebuilt whole, and an exception object in the list means an
 * error. The two protocols report problems differently: the FIDO defragmenter throws from
 * enqueueFragment, while the Aperio defragmenter emits the error on its stream.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentationTest {

    private static List<Object> roundTrip(DataFragmenter fragmenter, DataDefragmenter defragmenter, byte[] message)
            throws FrameInvalidFragmentsException {
        List<Object> out = new ArrayList<>();
        // Subscribing first means no emission is missed, because fragments are fed in only
        // afterwards.
        defragmenter.getData().subscribe(out::add, out::add);
        for (byte[] fragment : fragmenter.getFragmentedFrames(message)) {
            defragmenter.enqueueFragment(fragment);
        }
        return out;
    }

    @Test
    public void fidoFramesComeBackWhole() throws Exception {
        Random random = new Random(7);
        for (int size : new int[]{20, 250}) {
            // Lengths run from 0 to 1000 for both fragment sizes, 20 and 250. Every fragment must
            // fit the size, and the message must come back as exactly one equal array.
            for (int length = 0; length <= 1000; length++) {
                byte[] message = new byte[length];
                random.nextBytes(message);
                FidoU2fFragmenter fragmenter = new FidoU2fFragmenter(size);
                for (byte[] fragment : fragmenter.getFragmentedFrames(message)) {
                    assertTrue(fragment.length <= size);
                }
                List<Object> out = roundTrip(fragmenter, FidoU2fDefragmenter.create(size), message);
                assertEquals(1, out.size());
                assertArrayEquals(message, (byte[]) out.get(0));
            }
        }
    }

    @Test
    public void fidoFragmentOutOfOrderIsRefused() throws Exception {
        List<byte[]> fragments = new FidoU2fFragmenter(20).getFragmentedFrames(new byte[60]);
        FidoU2fDefragmenter defragmenter = FidoU2fDefragmenter.create(20);
        defragmenter.enqueueFragment(fragments.get(0));
        // Fragment 1 is skipped, so fragment 2 arrives out of sequence and is refused at once.
        assertThrows(FidoFrameInvalidFragmentsException.class, () -> defragmenter.enqueueFragment(fragments.get(2)));
    }

    @Test
    public void aPingBetweenFidoFragmentsDropsTheFrameItInterrupted() throws Exception {
        List<byte[]> fragments = new FidoU2fFragmenter(20).getFragmentedFrames(new byte[60]);
        FidoU2fDefragmenter defragmenter = FidoU2fDefragmenter.create(20);
        List<Object> out = new ArrayList<>();
        defragmenter.getData().subscribe(out::add, out::add);
        byte[] ping = {FidoU2fDefragmenter.PACKET_FRAME_PING, 1, 2};
        defragmenter.enqueueFragment(fragments.get(0));
        defragmenter.enqueueFragment(fragments.get(1));
        // A ping arriving mid-frame is delivered on its own. It discards the two fragments already
        // received, which is why the frame's last fragment is refused afterwards.
        defragmenter.enqueueFragment(ping);
        assertThrows(FidoFrameInvalidFragmentsException.class, () -> defragmenter.enqueueFragment(fragments.get(2)));
        assertEquals(1, out.size());
        assertArrayEquals(ping, (byte[]) out.get(0));
    }

    @Test
    public void aperioFramesComeBackWhole() throws Exception {
        Random random = new Random(11);
        for (int size : new int[]{20, 250}) {
            // Lengths start at 1 because an empty message yields no fragments at all, as the final
            // assertion shows, so there would be nothing to rebuild.
            for (int length = 1; length <= 1000; length++) {
                byte[] message = new byte[length];
                random.nextBytes(message);
                List<Object> out = roundTrip(new AperioBleFragmenter(size), AperioBleDefragmenter.create(size, 0), message);
                assertEquals("length " + length, 1, out.size());
                assertArrayEquals(message, (byte[]) out.get(0));
            }
        }
        assertEquals(0, new AperioBleFragmenter(20).getFragmentedFrames(new byte[0]).size());
    }

    @Test
    public void aperioFragmentOutOfOrderAndLockStatusAreErrors() throws Exception {
        List<byte[]> fragments = new AperioBleFragmenter(20).getFragmentedFrames(new byte[60]);
        AperioBleDefragmenter defragmenter = AperioBleDefragmenter.create(20, 0);
        List<Object> out = new ArrayList<>();
        defragmenter.getData().subscribe(out::add, out::add);
        // Starting with the last fragment is reported on the stream as an
        // AperioFrameInvalidFragmentsException rather than thrown.
        defragmenter.enqueueFragment(fragments.get(fragments.size() - 1));
        assertTrue(out.get(0) instanceof AperioFrameInvalidFragmentsException);

        AperioBleDefragmenter rejected = AperioBleDefragmenter.create(20, 0);
        List<Object> status = new ArrayList<>();
        rejected.getData().subscribe(status::add, status::add);
        // A two-byte packet led by 0xE1 with a status value is treated as a lock status, and
        // REJECTED arrives as an AperioBleStatusException carrying that status.
        rejected.enqueueFragment(new byte[]{(byte) 0xE1, AperioBleStatus.REJECTED.getValue()});
        assertEquals(AperioBleStatus.REJECTED, ((AperioBleStatusException) status.get(0)).getStatus());
    }
}

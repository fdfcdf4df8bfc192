package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a message as FidoU2fDefragmenter reassembles it: a command fragment (0x83, the message
 * length as an unsigned big-endian 16-bit value, then as much of the message as fits), followed by
 * continuation fragments (sequence number 0, 1, ... wrapping after 0x7F, then the next bytes).
 * Fragments are at most maxFragmentSize bytes long.
 */
class FidoU2fFragmenter implements DataFragmenter {
    private static final byte PACKET_FRAME_COMMAND = (byte) 0x83;

    private final int mMaxFragmentSize;

    FidoU2fFragmenter(int maxFragmentSize) {
        if (maxFragmentSize <= 3) {
            throw new IllegalArgumentException("maxFragmentSize must be greater than 3");
        }
        mMaxFragmentSize = maxFragmentSize;
    }

    @Override
    public ArrayList<byte[]> getFragmentedFrames(byte[] bytes) {
        ArrayList<byte[]> fragments = new ArrayList<>();
        appendFragmentedFrames(bytes, fragments);
        return fragments;
    }

    @Override
    public int appendFragmentedFrames(byte[] bytes, Collection<byte[]> outputCollection) {
        if (bytes.length > 0xFFFF) {
            throw new FatalError("Message too long for one frame: " + bytes.length);
        }
        int first = Math.min(bytes.length, mMaxFragmentSize - 3);
        byte[] command = new byte[3 + first];
        command[0] = PACKET_FRAME_COMMAND;
        command[1] = (byte) (bytes.length >> 8);
        command[2] = (byte) bytes.length;
        System.arraycopy(bytes, 0, command, 3, first);
        outputCollection.add(command);
        int count = 1;
        int sequence = 0;
        for (int offset = first; offset < bytes.length; offset += mMaxFragmentSize - 1) {
            int length = Math.min(bytes.length - offset, mMaxFragmentSize - 1);
            byte[] fragment = new byte[1 + length];
            fragment[0] = (byte) sequence;
            System.arraycopy(bytes, offset, fragment, 1, length);
            outputCollection.add(fragment);
            count++;
            sequence = (sequence + 1) & 0x7F;
        }
        return count;
    }
}

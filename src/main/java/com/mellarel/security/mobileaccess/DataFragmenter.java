package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a message into the fragments of a transport's fragmentation scheme.
 */
interface DataFragmenter {
    ArrayList<byte[]> getFragmentedFrames(byte[] bytes);

    /**
     * @return The number of fragments added.
     */
    int appendFragmentedFrames(byte[] bytes, Collection<byte[]> outputCollection);
}

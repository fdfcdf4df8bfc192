/*
 * Holds one standard data file as its number, its contents, the communication mode for
 * transferring it and its access rights, all fixed at construction and read back through getters.
 */
package com.mellarel.security.mobileaccess;

/**
 * A standard data file of a DESFire application.
 */
class DesfireFile {
    private final int mNumber;
    private final byte[] mData;
    private final Desfire.CommunicationMode mMode;
    /**
     * Decides reads and writes by comparing the authenticated key number with the stored rights.
     */
    private final DesfireAccessRights mAccessRights;

    DesfireFile(int number, byte[] data, Desfire.CommunicationMode mode, DesfireAccessRights accessRights) {
        mNumber = number;
        mData = data;
        mMode = mode;
        mAccessRights = accessRights;
    }

    int getNumber() {
        return mNumber;
    }

    byte[] getData() {
        return mData;
    }

    Desfire.CommunicationMode getMode() {
        return mMode;
    }

    DesfireAccessRights getAccessRights() {
        return mAccessRights;
    }
}

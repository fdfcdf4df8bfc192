package com.mellarel.security.mobileaccess;

/**
 * A file's access rights: the key number needed to read, or 0x0E for free access, 0x0F for never.
 */
class DesfireAccessRights {
    private static final int FREE = 0x0E;
    private static final int NEVER = 0x0F;

    private final int mRead;
    private final int mReadWrite;

    DesfireAccessRights(int read, int readWrite) {
        mRead = read;
        mReadWrite = readWrite;
    }

    /** Readable with the given key (or freely with 0x0E), never writable. */
    static DesfireAccessRights readOnly(int readKey) {
        return new DesfireAccessRights(readKey, NEVER);
    }

    int getRead() {
        return mRead;
    }

    int getReadWrite() {
        return mReadWrite;
    }

    boolean canRead(DesfireAuthState authState) {
        return allows(mRead, authState);
    }

    boolean canReadWrite(DesfireAuthState authState) {
        return allows(mReadWrite, authState);
    }

    private static boolean allows(int right, DesfireAuthState authState) {
        return right == FREE || (right != NEVER && authState != null && authState.getKeyNumber() == right);
    }
}

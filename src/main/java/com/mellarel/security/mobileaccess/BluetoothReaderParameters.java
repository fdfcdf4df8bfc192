/*
 * Holds the settings of one reader, including version, two-factor and NFC flags, transmit power,
 * the path-loss thresholds for auto and manual connect, facility id and the raw bytes. Which
 * constructor is used decides the defaults. The facility-only constructor leaves everything at
 * Java defaults, so both thresholds are 0. The txPower constructor fills in the thresholds as 45
 * for auto connect and 64 for manual connect.
 */
package com.mellarel.security.mobileaccess;

public class BluetoothReaderParameters
{
    private int mVersion;
    private boolean mTwoFactorMode;
    private boolean mNfcEnabled;
    private double mTxPower;
    private double mAutoConnectPathLoss;
    private double mManualConnectPathLoss;
    private final int mFacilityId;
    private byte[] mRawData;

    /**
     * Every field other than the facility id stays 0, false or null, so both path-loss thresholds
     * are 0.
     */
    BluetoothReaderParameters(int facilityId)
    {
        mFacilityId = facilityId;
    }

    BluetoothReaderParameters(int version, boolean twoFactorMode, boolean nfcEnabled, double txPower, double autoConnectPathLoss, double manualConnectPathLoss, int facilityId, byte[] rawData)
    {
        mVersion = version;
        mTwoFactorMode = twoFactorMode;
        mNfcEnabled = nfcEnabled;
        mTxPower = txPower;
        mAutoConnectPathLoss = autoConnectPathLoss;
        mManualConnectPathLoss = manualConnectPathLoss;
        mFacilityId = facilityId;
        mRawData = rawData;
    }

    /**
     * Version is set to 0 and the thresholds to 45 and 64; two-factor and NFC stay false.
     */
    BluetoothReaderParameters(int txPower, int facilityId, byte[] rawData)
    {
        loadDefaults(txPower);
        mFacilityId = facilityId;
        mRawData = rawData;
    }

    private void loadDefaults(int txPower)
    {
        mVersion = 0;
        mTxPower = txPower;
        mAutoConnectPathLoss = 45;
        mManualConnectPathLoss = 64;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public boolean isTwoFactorMode()
    {
        return mTwoFactorMode;
    }

    public boolean isNfcEnabled()
    {
        return mNfcEnabled;
    }

    public double getTxPower()
    {
        return mTxPower;
    }

    public double getAutoConnectPathLoss()
    {
        return mAutoConnectPathLoss;
    }

    public double getManualConnectPathLoss()
    {
        return mManualConnectPathLoss;
    }

    public int getFacilityId()
    {
        return mFacilityId;
    }

    byte[] getRawData()
    {
        // Returns the stored array itself, so changes made by a caller affect this object.
        return mRawData;
    }

    @Override
    public String toString()
    {
        // Transmit power, the two flags and the raw bytes are left out.
        return "Version:" + getVersion() + " FacilityID:" + getFacilityId() + " AutoConnect:" + getAutoConnectPathLoss() + " ManualConnect:" + getManualConnectPathLoss();
    }
}

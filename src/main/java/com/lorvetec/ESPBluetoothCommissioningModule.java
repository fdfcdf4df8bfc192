/*
 * Connects React Native JavaScript to the Espressif provisioning library so devices can be
 * commissioned over Bluetooth LE. searchForDevices records each device it finds by name.
 * connectToDevice looks that name up, creates a BLE ESP device and starts connecting, keeping its
 * promise and payload in fields. The outcome arrives through EventBus in onEvent, which may set a
 * proof of possession and then sends the payload to a custom endpoint, settling the stored
 * promise. The Wi-Fi scan, provisioning and disconnect methods act on the library's current ESP
 * device.
 */
package com.lorvetec;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.listeners.BleScanListener;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ESPBluetoothCommissioningModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext context;
    /**
     * Filled by searchForDevices and keyed by advertised name, so a later device with the same
     * name replaces an earlier one. Entries stay across scans, because only scannedDevices is
     * cleared.
     */
    private final Map<String, BluetoothDevice> bluetoothDevices;
    /**
     * Holds the first advertised service UUID for each device name, or an empty string when the
     * scan record lists none. It is passed to connectBLEDevice together with the matching device.
     */
    private final Map<String, String> deviceServiceUuids;
    /**
     * Holds the names seen during the current scan only. Because it is a set, a device reported
     * several times is listed once.
     */
    private final HashSet<String> scannedDevices;
    /**
     * Pending connectToDevice call, settled later by onEvent or sendDataToCustomEndpoint and reset
     * to null once settled, so connection events that arrive with no pending call do nothing. Only
     * one is held at a time: a new call replaces the stored promise and data.
     */
    private Promise connectPromise;
    /**
     * Byte values to send to the custom endpoint once the connection succeeds.
     */
    private ReadableArray connectData;
    /**
     * The Wi-Fi request made by setWiFiAsDefaultNetwork, kept so it can be unregistered before a
     * new request or when the module is destroyed.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public ESPBluetoothCommissioningModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        this.bluetoothDevices = new HashMap<>();
        this.deviceServiceUuids = new HashMap<>();
        this.scannedDevices = new HashSet<>();

        // This registration is what lets onEvent receive connection events, and
        // onCatalystInstanceDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread. A connected event finishes the pending connect: it sets the proof
     * of possession unless the device reports "no_pop", then sends connectData. If the
     * capabilities are null, no PoP is set but the data is still sent. Any other event type
     * rejects the pending connect and clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceConnectionEvent event) {
        if (event.getEventType() == ESPConstants.EVENT_DEVICE_CONNECTED) {
            ArrayList<String> deviceCaps = ESPProvisionManager.getInstance(context).getEspDevice().getDeviceCapabilities();

            if (deviceCaps != null && !deviceCaps.contains("no_pop")) {
                if (connectPromise != null) {
                    setProofOfPossession(connectPromise);
                }
            }
            if (connectPromise != null) {
                sendDataToCustomEndpoint(connectPromise, connectData);
            }
        } else if (connectPromise != null) {
            connectPromise.reject("ConnectToBLEDevice Method", "Connection to BLE Device failed");
            connectPromise = null;
            connectData = null;
        }
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "ESPBluetoothCommissioningModule";
    }

    /**
     * Undoes the constructor's EventBus registration and drops any Wi-Fi request, so neither
     * outlives the React instance.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        EventBus.getDefault().unregister(this);

        // Clean up network callback if it exists
        if (networkCallback != null) {
            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            } catch (Exception e) {
                Log.e("ESPBluetoothCommissioningModule", "Error unregistering network callback", e);
            }
        }
    }

    /**
     * Requests a network with Wi-Fi transport and, once one is available, binds the whole process
     * to it, so the app's later sockets use that Wi-Fi even when another network is the system
     * default. Any earlier request is unregistered first so that repeated calls replace the
     * callback. Errors are only logged and never reach JavaScript.
     */
    private void setWiFiAsDefaultNetwork() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Remove previous network callback if it exists
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    Log.e("ESPBluetoothCommissioningModule", "Error unregistering previous network callback", e);
                }
            }

            // Create new network callback
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Bind process to WiFi network
                    connectivityManager.bindProcessToNetwork(network);
                }
            };

            // Request WiFi network with listener
            connectivityManager.requestNetwork(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    networkCallback);
        } catch (Exception e) {
            Log.e("ESPBluetoothCommissioningModule", "Error while setting WiFi as default network", e);
        }
    }

    /**
     * Sends Wi-Fi credentials to the connected ESP device. The promise resolves true only on
     * deviceProvisioningSuccess and false on each failure callback; it is never rejected. The sent
     * and applied callbacks are intermediate steps and leave the promise pending.
     */
    @ReactMethod
    public void provisionDevice(String ssid, String passphrase, Promise promise) {
        ESPDevice device = ESPProvisionManager.getInstance(context).getEspDevice();

        device.provision(ssid, passphrase, new ProvisionListener() {
            @Override
            public void createSessionFailed(Exception e) {
                promise.resolve(false);
            }

            @Override
            public void wifiConfigSent() {}

            @Override
            public void wifiConfigFailed(Exception e) { promise.resolve(false); }

            @Override
            public void wifiConfigApplied() {}

            @Override
            public void wifiConfigApplyFailed(Exception e) { promise.resolve(false); }

            @Override
            public void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason failureReason) { promise.resolve(false); }

            @Override
            public void deviceProvisioningSuccess() {
                // This only registers the network request. Binding happens later in onAvailable,
                // possibly after the promise has resolved.
                setWiFiAsDefaultNetwork();
                promise.resolve(true);
            }

            @Override
            public void onProvisioningFailed(Exception e) {
                setWiFiAsDefaultNetwork();
                promise.resolve(false);
            }
        });
    }

    /**
     * Connects to a device found by an earlier searchForDevices call, looked up by name; an
     * unknown name yields a null device and a null UUID. The promise is not settled here. It waits
     * in connectPromise until onEvent sees the connection result.
     */
    @ReactMethod
    public void connectToDevice(String deviceName, ReadableArray data, Promise promise) {
        try {
            connectPromise = promise;
            connectData = data;

            BluetoothDevice device = bluetoothDevices.get(deviceName);
            String serviceUuid = deviceServiceUuids.get(deviceName);
            // The device has to be created before getEspDevice is called, since getEspDevice
            // returns the manager's current device. A creation error rejects the promise, but the
            // code still goes on to connect.
            createDevice(promise);

            ESPDevice espDevice = ESPProvisionManager.getInstance(context).getEspDevice();
            espDevice.connectBLEDevice(device, serviceUuid);
        } catch (Exception e) {
            promise.reject("ConnectToBLEDevice Method", "Error while trying to connect to BLE Device", e);
            connectPromise = null;
            connectData = null;
        }
    }

    /**
     * Resolves true as soon as the library call returns without throwing.
     */
    @ReactMethod
    public void disconnectDevice(Promise promise) {
        try {
            ESPDevice espDevice = ESPProvisionManager.getInstance(context).getEspDevice();
            espDevice.disconnectDevice();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("disconnectDevice Method", "Error while trying to disconnect from BLE Device", e);
        }
    }

    /**
     * Asks the connected ESP device to scan for access points, then resolves with {ssid, rssi}
     * maps in the order of the returned list.
     */
    @ReactMethod
    public void searchForWifiNetworks(Promise promise) {
        try {
            ESPDevice device = ESPProvisionManager.getInstance(context).getEspDevice();
            device.scanNetworks(new WiFiScanListener() {
                @Override
                public void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList) {
                    WritableArray array = Arguments.createArray();

                    for (WiFiAccessPoint accessPoint : wifiList) {
                        WritableMap map = Arguments.createMap();
                        map.putString("ssid", accessPoint.getWifiName());
                        map.putInt("rssi", accessPoint.getRssi());
                        array.pushMap(map);
                    }

                    promise.resolve(array);
                }

                @Override
                public void onWiFiScanFailed(Exception e) {
                    promise.reject("Wifi scan failed", "Failure during scan", e);
                }
            });
        } catch (Exception e) {
            promise.reject("Wifi scan failed", "Failed to initialize scan", e);
        }
    }

    /**
     * Sets a new BLE device using security scheme 1 as the manager's current device. On failure it
     * rejects the promise without stopping the caller.
     */
    private void createDevice(Promise promise) {
        try {
            ESPProvisionManager.getInstance(context).createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1);
        } catch (Exception e) {
            promise.reject("Error while creating device", "An error has occurred while creation of ESP device", e);
        }
    }

    /**
     * onEvent calls this before sendDataToCustomEndpoint, so the PoP is in place for that
     * exchange. A failure rejects the promise.
     */
    private void setProofOfPossession(Promise promise) {
        try {
            ESPDevice device = ESPProvisionManager.getInstance(context).getEspDevice();
            device.setProofOfPossession("abcd1234");
        } catch (Exception e) {
            promise.reject("Error while setting PoP", "An error has occurred while setting the Proof Of Possession", e);
        }
    }

    /**
     * Sends the data to the device's "custom-endpoint" and settles the pending connect with the
     * reply, clearing the stored promise and data on every outcome.
     */
    private void sendDataToCustomEndpoint(Promise promise, ReadableArray data) {
        // Convert ReadableArray to byte array
        try {
            // A null array throws here and is rejected by the outer catch.
            byte[] dataBytes = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                // The cast keeps each number's low 8 bits, so 255 becomes -1 and 300 becomes 44.
                dataBytes[i] = (byte) data.getInt(i);
            }

            ESPDevice device = ESPProvisionManager.getInstance(context).getEspDevice();
            device.sendDataToCustomEndPoint("custom-endpoint", dataBytes, new ResponseListener() {
                @Override
                public void onSuccess(byte[] returnData) {
                    // Only the first 36 bytes are decoded, using the platform default charset: a
                    // 50-byte reply keeps bytes 0 to 35, while a 20-byte reply is used whole. trim
                    // then strips leading and trailing characters up to U+0020, which includes NUL
                    // padding.
                    String responseData = returnData.length > 36 ?
                            new String(returnData, 0, 36) :
                            new String(returnData);

                    promise.resolve(responseData.trim());
                    connectPromise = null;
                    connectData = null;
                }

                @Override
                public void onFailure(Exception e) {
                    promise.reject("Error in custom data provisioning", "Custom data provision is failed", e);
                    connectPromise = null;
                    connectData = null;
                }
            });
        } catch (Exception e) {
            promise.reject("Custom data provision error", "An error has occurred in init of provisioning of custom data", e);
            connectPromise = null;
            connectData = null;
        }
    }

    /**
     * Stops any scan already running, then scans for ESP BLE devices using the given prefix.
     * Devices are recorded as they arrive, and the promise resolves with {name} entries when the
     * scan completes.
     */
    @ReactMethod
    public void searchForDevices(String prefix, Promise promise) {
        try {
            ESPProvisionManager espManager = ESPProvisionManager.getInstance(context);
            espManager.stopBleScan();

            espManager.searchBleEspDevices(prefix, new BleScanListener() {
                @Override
                public void scanStartFailed() {
                    promise.reject("Bluetooth scan error", "Scan failed to start", new Exception());
                }

                @Override
                public void onPeripheralFound(BluetoothDevice device, ScanResult scanResult) {
                    try {
                        // Stays empty when no service UUID is advertised; when several are listed,
                        // only the first is kept.
                        String scannedServiceUuid = "";

                        if (scanResult.getScanRecord() != null && scanResult.getScanRecord().getServiceUuids() != null &&
                                scanResult.getScanRecord().getServiceUuids().size() > 0) {
                            scannedServiceUuid = scanResult.getScanRecord().getServiceUuids().get(0).toString();
                        }

                        // A device with no name is still stored, under a null key, but
                        // scanCompleted leaves it out of the result.
                        String deviceName = device.getName();

                        bluetoothDevices.put(deviceName, device);
                        deviceServiceUuids.put(deviceName, scannedServiceUuid);
                        scannedDevices.add(deviceName);
                    } catch (Exception e) {
                        // This rejection does not stop the scan itself.
                        promise.reject("Bluetooth scan error", "onPeripheralFound error", e);
                    }
                }

                @Override
                public void scanCompleted() {
                    try {
                        WritableArray devicesArray = Arguments.createArray();

                        for (String deviceName : scannedDevices) {
                            if (deviceName != null && !deviceName.isEmpty()) {
                                WritableMap deviceMap = Arguments.createMap();
                                deviceMap.putString("name", deviceName);
                                devicesArray.pushMap(deviceMap);
                            }
                        }

                        promise.resolve(devicesArray);

                    } catch (SecurityException e) {
                        promise.reject("Bluetooth scan error", "Bluetooth permission has not been enabled", e);

                    } catch (Exception e) {
                        promise.reject("Bluetooth scan error", "Exception occurred while processing scan results", e);

                    } finally {
                        // Clearing in finally resets the name list for the next scan whether or
                        // not a result was sent.
                        scannedDevices.clear();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    promise.reject("Bluetooth scan error", "Scanning devices failed", e);
                }
            });
        } catch (SecurityException e) {
            // A missing Bluetooth permission is reported with its own message.
            promise.reject("Bluetooth scan error", "Bluetooth permission has not been enabled", e);

        } catch (Exception e) {
            promise.reject("Bluetooth scan error", "Failed while initializing scan", e);
        }
    }
}

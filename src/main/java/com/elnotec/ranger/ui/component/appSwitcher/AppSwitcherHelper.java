package com.elnotec.ranger.ui.component.appSwitcher;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Helper class to send events to React Native
 */
public class AppSwitcherHelper {
    private static final String TAG = "AppSwitcherHelper";
    /**
     * Events are emitted through this context for the helper's whole lifetime.
     */
    private final ReactApplicationContext reactContext;

    public AppSwitcherHelper(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Called when the app name is clicked - asks React Native to show the app switcher
     */
    public void onAppNameClicked() {
        sendEventToReactNative("showAppSwitcher", null);
    }

    /**
     * Called when the notification icon is clicked - asks React Native to show the message center
     */
    public void onNotificationClicked() {
        sendEventToReactNative("showMessageCenter", null);
    }

    /**
     * Called when the menu icon is clicked - asks React Native to show the menu
     */
    public void onMenuClicked() {
        sendEventToReactNative("showMenu", null);
    }

    /**
     * Called when back is requested - asks React Native to navigate back
     */
    public void onNavigateBack() {
        sendEventToReactNative("navigateBack", null);
    }

    /**
     * Send a log message to React Native
     */
    public void logMessage(String message) {
        // The message goes to JavaScript as a plain string payload.
        sendEventToReactNative("rnlog", message);
    }

    /**
     * Helper method to send events to React Native
     */
    private void sendEventToReactNative(String eventName, Object params) {
        try {
            // With no active Catalyst instance the event is dropped silently. It is neither queued
            // nor retried.
            if (reactContext.hasActiveCatalystInstance()) {
                // String and WritableMap payloads are sent unchanged. Null and every other type
                // are replaced by an empty map, so the content of any other object is discarded.
                if (params instanceof String) {
                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, (String)params);
                } else if (params instanceof WritableMap) {
                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, (WritableMap)params);
                } else {
                    WritableMap empty = Arguments.createMap();
                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, empty);
                }
            }
        } catch (Exception e) {
            // Failures are ignored so that sending an event never crashes the app
        }
    }
}

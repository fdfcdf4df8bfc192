// Stand-in for React Native's ViewManager: type only; no package here supplies view managers (stubs/, see README).
package com.facebook.react.uimanager;

public abstract class ViewManager {}

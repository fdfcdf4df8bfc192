// Stand-in for LiveKit React Native's setup: sets the AudioManager mode from the audio type (stubs/, see README).
package com.livekit.reactnative;

import android.content.Context;
import android.media.AudioManager;
import com.livekit.reactnative.audio.AudioType;

public final class LiveKitReactNative {
  private LiveKitReactNative() {}

  public static void setup(Context context, AudioType audioType) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) audioManager.setMode(audioType.getAudioMode());
  }
}

// Stand-in for LiveKit React Native's setup: keeps the audio type and sets the AudioManager mode from it (stubs/, see README).
package com.livekit.reactnative;

import android.content.Context;
import android.media.AudioManager;
import com.livekit.reactnative.audio.AudioType;

public final class LiveKitReactNative {
  private static volatile AudioType sAudioType;

  private LiveKitReactNative() {}

  public static void setup(Context context, AudioType audioType) {
    sAudioType = audioType;
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) audioManager.setMode(audioType.getAudioMode());
  }

  /** The type given to the last setup, or null. */
  public static AudioType getAudioType() {
    return sAudioType;
  }
}

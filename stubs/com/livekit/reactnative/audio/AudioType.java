// Stand-in for LiveKit React Native's AudioType: the AudioManager mode an audio setup asks for (stubs/, see README).
package com.livekit.reactnative.audio;

import android.media.AudioManager;

public abstract class AudioType {
  private final int mAudioMode;

  protected AudioType(int audioMode) {
    mAudioMode = audioMode;
  }

  public int getAudioMode() {
    return mAudioMode;
  }

  /** Calls: AudioManager.MODE_IN_COMMUNICATION. */
  public static class CommunicationAudioType extends AudioType {
    public CommunicationAudioType() {
      super(AudioManager.MODE_IN_COMMUNICATION);
    }
  }
}

package com.jalvedex.pay;

import android.media.MediaPlayer;

import java.io.File;

public final class AudioPlayer
{
  /** Plays the file; answers its duration in ms, or 0 when it cannot be played. */
  public static final int PlayMusic(File file) {
    MediaPlayer player = new MediaPlayer();
    try {
      player.setDataSource(file.getPath());
      player.prepare();
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
          player.release();
        }
      });
      player.start();
      return player.getDuration();
    } catch (Exception e) {
      Logger.w(e, "Failed to play %s", file);
      player.release();
      return 0;
    }
  }
}

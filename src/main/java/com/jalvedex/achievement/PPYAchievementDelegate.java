/*
 * Callbacks for the achievement code: AchievementLoader calls onListSuccess, onListFailed and
 * onLoadSuccess, and PPYAchievement.unlock calls onUnlockSuccess.
 */
package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate
{
  public abstract void onDownloadIconSuccess(Bitmap icon);

  public abstract void onUnlockSuccess(Boolean resync);

  public abstract void onLoadSuccess(PPYAchievement achievement);

  public abstract void onListSuccess(List<PPYAchievement> achievements);

  public abstract void onListFailed();
}

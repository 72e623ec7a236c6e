/*
 * Turns photo upload outcomes into short toasts; the request and photo ids are not used.
 */
package com.jalvedex.pay;

public final class ImageUploadListener
{
  public static final void onImageUploaded(int requestId, int photoId) {
    ThreadUtils.showToast("Your photo was uploaded", 0);
  }

  public static final void onImageUploadFailed(int requestId) {
    ThreadUtils.showToast("Your photo could not be uploaded", 0);
  }
}

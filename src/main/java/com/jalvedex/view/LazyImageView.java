/*
 * An ImageView that loads its picture from a URL. setImageUrl starts a background connection; on
 * success the bytes are decoded and the bitmap is posted to the main thread, and on failure only a
 * warning is logged.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.jalvedex.pay.Connection;
import com.jalvedex.pay.ConnectionTask;
import com.jalvedex.pay.Logger;
import com.jalvedex.pay.StringUtils;
import com.jalvedex.pay.ThreadUtils;
import com.jalvedex.pay.UrlUtils;

/** An image fetched from its URL in the background and set on the UI thread. */
public class LazyImageView extends ImageView
{
  public LazyImageView(Context context) {
    super(context);
  }

  public final void setImageUrl(String url) {
    // A null or empty URL starts nothing and leaves the current image in place.
    if (StringUtils.isEmpty(url))
      return;
    ConnectionTask task = new ConnectionTask(UrlUtils.createURL(url), true);
    task.setDelegate(new Connection.ConnectionListener() {
      public void connectionFailed(Connection connection, int statusCode) {
        Logger.w("Failed to fetch the image %s: %d", connection.getRequest().getUrl(), statusCode);
      }

      public void connectionFinished(Connection connection) {
        // Decoding happens before the post, so the main thread only has to set the bitmap.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(connection.getData(), 0, connection.getData().length);
        ThreadUtils.runInHandlerThread(new Runnable() {
          public void run() {
            setImageBitmap(bitmap);
          }
        });
      }
    });
    task.start(true);
  }
}

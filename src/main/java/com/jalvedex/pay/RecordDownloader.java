/*
 * Plays a recorded audio file, downloading it first when it is not cached. startDownload looks in
 * the web cache for "papaya_record" plus the record name; a cached file is played at once.
 * Otherwise a ConnectionTask fetches RECORD_URL_PREFIX plus the name and reports back to this
 * object. connectionFinished writes the bytes to that cache file and plays it, and the listener
 * from setDelegate hears onFinished or onFailed.
 */
package com.jalvedex.pay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RecordDownloader
  implements Connection.ConnectionListener
{
  /**
   * While null, results are not reported; cancelDelegate sets it back to null.
   */
  private DownloadListener listener = null;
  private ConnectionTask fileConnection = null;

  public final void cancelDelegate()
  {
    this.listener = null;
  }

  @Override
  public final void connectionFailed(Connection connection, int statusCode)
  {
    if (this.listener != null)
      this.listener.onFailed();
    Logger.w("downloadconnection Faild! statuscode = %s", statusCode);
  }

  @Override
  public final void connectionFinished(Connection connection)
  {
    String urlString = connection.getRequest().getUrl().toString();
    File cacheFile = null;
    FileOutputStream outputStream = null;
    try
    {
      // Stripping RECORD_URL_PREFIX from the request URL rebuilds the same cache name that
      // startDownload checked.
      cacheFile = CacheManager.getWebCache().getCacheFile("papaya_record" + urlString.substring(ApiConstants.RECORD_URL_PREFIX.length()));
      outputStream = new FileOutputStream(cacheFile);
      outputStream.write(connection.getData());
    }
    catch (IOException e)
    {
      StorageUtils.checkFreeSpace(AppContextHolder.getApplicationContext());
      Logger.e(e, "download record error!");
      // A partly written file is removed, so it is not taken for a cached copy later, and nothing
      // is played.
      if (cacheFile != null)
        cacheFile.delete();
      cacheFile = null;
      if (this.listener != null)
        this.listener.onFailed();
    }
    finally
    {
      try
      {
        // outputStream is null when the file could not be opened.
        if (outputStream != null)
          outputStream.close();
        if ((cacheFile != null) && (this.listener != null))
        {
          // Playback runs only when a listener is set; a result above 0 counts as success.
          int result = AudioPlayer.PlayMusic(cacheFile);
          if (result > 0)
            this.listener.onFinished();
          else
            this.listener.onFailed();
        }
      }
      catch (IOException e)
      {
        Logger.e(e, "save record io error!!");
      }
    }
  }

  public final void setDelegate(DownloadListener listener)
  {
    this.listener = listener;
  }

  /**
   * With no listener set, a cached file is neither played nor reported, but a missing file is
   * still downloaded.
   */
  public final void startDownload(String recordName)
  {
    File cacheFile = CacheManager.getWebCache().getCacheFile("papaya_record" + recordName);
    if (!cacheFile.exists())
    {
      this.fileConnection = new ConnectionTask(UrlUtils.createURL(ApiConstants.RECORD_URL_PREFIX + recordName), true);
      this.fileConnection.setDelegate(this);
      this.fileConnection.start(true);
    }
    else if (this.listener != null)
    {
      int result = AudioPlayer.PlayMusic(cacheFile);
      if (result > 0)
        this.listener.onFinished();
      else
        this.listener.onFailed();
    }
  }

  public static interface DownloadListener
  {
    public abstract void onFailed();

    public abstract void onFinished();
  }
}

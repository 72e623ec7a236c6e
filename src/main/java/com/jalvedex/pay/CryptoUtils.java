/*
 * Static helpers for Base64 without line breaks, MD5 hex digests, and small file writes and
 * deletes.
 */
package com.jalvedex.pay;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class CryptoUtils
{
  public static final Base64Codec base64 = new Base64Codec();

  public static final class Base64Codec
  {
    public final String encode(byte[] bytes) {
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
  }

  /**
   * Each digest byte becomes two lowercase hex digits, so the result is 32 characters; masking
   * gives the unsigned value, so byte -1 becomes 255 and prints ff.
   */
  public static final String md5(String string) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(StringUtils.getBytes(string)))
        hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
    } catch (Exception e) {
      // A missing MD5 provider comes out as an unchecked exception.
      throw new IllegalStateException(e);
    }
  }

  public static final boolean deleteFile(File file) {
    // A null file answers false instead of throwing.
    return file != null && file.delete();
  }

  /**
   * Overwrites any existing file. An IOException is logged and answered as false, and
   * try-with-resources closes the stream either way.
   */
  public static final boolean writeBytesToFile(File file, byte[] bytes) {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
      return true;
    } catch (IOException e) {
      Logger.e(e, "Failed to write %s", file);
      return false;
    }
  }
}

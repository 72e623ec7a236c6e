package com.jalvedex.pay;

/** Settings of an Amazon payment, set by the caller of AmazonPayConnection. */
public final class PayConfig
{
  public static String accessKeyId;
  public static String secretKey;
  public static String payUrl;
  public static String saveIdUrl;
  public static String successCallbackUrl;
  public static String callerReference;
  public static int papayaCount;
}

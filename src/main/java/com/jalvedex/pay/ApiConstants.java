package com.jalvedex.pay;

public final class ApiConstants
{
  /** The social server; the system property social.baseUrl points it elsewhere. */
  public static final String baseUrl = System.getProperty("social.baseUrl", "http://localhost:8765/");
  public static final String RECORD_URL_PREFIX = baseUrl + "records/";
}

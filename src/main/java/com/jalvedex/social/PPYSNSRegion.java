/*
 * The two social-network regions; Config.getSNSRegion defaults to GLOBAL.
 */
package com.jalvedex.social;

public enum PPYSNSRegion
{
  GLOBAL, CHINA
}

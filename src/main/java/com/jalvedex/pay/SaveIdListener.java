/*
 * Receives the result of the saveIdUrl report sent by AmazonPayConnection and only logs success or
 * failure.
 */
package com.jalvedex.pay;

final class SaveIdListener
  implements Connection.ConnectionListener
{
  @Override
  public final void connectionFailed(Connection connection, int statusCode)
  {
    Logger.w("Sava ID error!");
  }

  @Override
  public final void connectionFinished(Connection connection)
  {
    Logger.w("Sava ID success!!");
  }
}

/*
 * Pairs a Request with the response bytes and a listener; subclasses such as ConnectionTask fill
 * data and call the listener.
 */
package com.jalvedex.pay;

public class Connection
{
  protected Request request;
  /**
   * Null until a subclass reads the body of a successful response.
   */
  protected byte[] data;
  protected ConnectionListener delegate;

  public Connection(Request request) {
    this.request = request;
  }

  public Connection(Request request, ConnectionListener delegate) {
    this.request = request;
    this.delegate = delegate;
  }

  public final Request getRequest() {
    return this.request;
  }

  public final byte[] getData() {
    return this.data;
  }

  public final void setDelegate(ConnectionListener delegate) {
    this.delegate = delegate;
  }

  /**
   * connectionFailed gets the HTTP status, or -1 when no status could be read or processing
   * failed.
   */
  public static interface ConnectionListener
  {
    public abstract void connectionFailed(Connection connection, int statusCode);

    public abstract void connectionFinished(Connection connection);
  }
}

/*
 * A Request that also carries a payment's sender token, currency code, amount and caller reference
 * as plain strings. Each field starts null and is set only through its setter, with no checks.
 */
package com.jalvedex.pay;

public final class PayRequest extends Request
{
  private String senderTokenId;
  private String currencyCode;
  /**
   * Kept as text, so the amount is passed on exactly as the caller wrote it, without number
   * parsing.
   */
  private String transactionAmount;
  private String callerReference;

  public final String getSenderTokenId() {
    return this.senderTokenId;
  }

  public final void setSenderTokenId(String senderTokenId) {
    this.senderTokenId = senderTokenId;
  }

  public final String getCurrencyCode() {
    return this.currencyCode;
  }

  public final void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public final String getTransactionAmount() {
    return this.transactionAmount;
  }

  public final void setTransactionAmount(String transactionAmount) {
    this.transactionAmount = transactionAmount;
  }

  public final String getCallerReference() {
    return this.callerReference;
  }

  public final void setCallerReference(String callerReference) {
    this.callerReference = callerReference;
  }
}

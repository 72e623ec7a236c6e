package com.jalvedex.purchase;

import com.jalvedex.social.PPYSocialQuery;

/** An item to buy for papayas; the delegate hears how the payment went. */
public final class PPYPayment
{
  private final String name;
  private final int papayas;
  private final PPYSocialQuery.QueryDelegate delegate;

  public PPYPayment(String name, int papayas, PPYSocialQuery.QueryDelegate delegate) {
    this.name = name;
    this.papayas = papayas;
    this.delegate = delegate;
  }

  public final String getName() {
    return this.name;
  }

  public final int getPapayas() {
    return this.papayas;
  }

  public final PPYSocialQuery.QueryDelegate getDelegate() {
    return this.delegate;
  }
}

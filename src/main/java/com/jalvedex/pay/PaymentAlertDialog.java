package com.jalvedex.pay;

import android.content.Context;
import android.view.WindowManager;

import com.jalvedex.purchase.PPYPayment;

/** The payment dialog as an application overlay, so it shows from any context. */
public final class PaymentAlertDialog extends PaymentDialog
{
  public PaymentAlertDialog(Context context, PPYPayment payment) {
    super(context, payment);
    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
  }
}

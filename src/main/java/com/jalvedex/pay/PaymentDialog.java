/*
 * Builds a two-button CustomDialog from a PPYPayment: Buy sends a pay query carrying the item name
 * and papaya count, and Cancel only closes.
 */
package com.jalvedex.pay;

import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.view.CustomDialog;

/** Asks to buy the payment's item; Buy submits the pay query, whose answer goes to the payment's delegate. */
public class PaymentDialog extends CustomDialog
{
  public PaymentDialog(Context context, final PPYPayment payment) {
    super(context);
    setTitle("Payment");
    setMessage("Buy " + payment.getName() + " for " + payment.getPapayas() + " papayas?");
    setButton(BUTTON_POSITIVE, "Buy", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The query goes through SocialManager, so the answer reaches payment.getDelegate() later;
        // the dialog does not wait for it.
        SocialManager.getInstance().submitQuery(new PPYSocialQuery("pay", payment.getDelegate())
            .put("name", payment.getName()).put("papayas", payment.getPapayas()));
      }
    });
    // A null listener means Cancel only dismisses the dialog.
    setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
  }
}

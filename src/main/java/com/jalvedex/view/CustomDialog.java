/*
 * An AlertDialog subclass with a Builder that creates one dialog up front. Each setter changes
 * that dialog at once and returns the builder, and show displays the dialog and returns it, so
 * later builder calls alter the dialog already shown.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomDialog extends AlertDialog
{
  public CustomDialog(Context context) {
    super(context);
  }

  public static class Builder
  {
    private final CustomDialog dialog;

    public Builder(Context context) {
      this.dialog = new CustomDialog(context);
    }

    public final Builder setTitle(String title) {
      this.dialog.setTitle(title);
      return this;
    }

    public final Builder setMessage(String message) {
      this.dialog.setMessage(message);
      return this;
    }

    public final Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
      this.dialog.setButton(BUTTON_POSITIVE, text, listener);
      return this;
    }

    public final CustomDialog show() {
      this.dialog.show();
      return this.dialog;
    }
  }
}

/*
 * Shows an alert dialog with an editable field filled in with the news text. Post sends whatever
 * the field holds when it is clicked, with the optional link, to SocialManager.postNewsfeed;
 * Cancel only dismisses.
 */
package com.jalvedex.social;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvedex.pay.SocialManager;
import com.jalvedex.view.CustomDialog;

/** Lets the player edit a news text; Post puts it (with its link) on the newsfeed. */
public class PPYPostNewsfeedDialog extends CustomDialog
{
  public PPYPostNewsfeedDialog(Context context, String news) {
    // Without a link, postNewsfeed receives null for it.
    this(context, news, null);
  }

  public PPYPostNewsfeedDialog(Context context, String news, final String link) {
    super(context);
    setTitle("Post to newsfeed");
    final EditText text = new EditText(context);
    text.setText(news);
    setView(text);
    setButton(BUTTON_POSITIVE, "Post", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        SocialManager.getInstance().postNewsfeed(text.getText().toString(), link);
      }
    });
    // A null listener still closes the dialog, since alert dialog buttons dismiss on click.
    setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
  }
}

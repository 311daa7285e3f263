/*
 * Starts a status update when the update button is tapped. It reads the edited text, hides the
 * button behind the progress bar, logs an analytics event and sends the text with a
 * StatusSaveCallback, which restores the button if the update fails.
 */
package com.fenroza.app.features.account;

import android.view.View;

import com.fenroza.app.ApiClient;
import com.fenroza.app.application.FenrozaApp;

final class StatusSaveClickListener
  implements View.OnClickListener
{
  final UpdateUserStatusActivity activity;

  StatusSaveClickListener(UpdateUserStatusActivity activity)
  {
    this.activity = activity;
  }

  public final void onClick(View view)
  {
    view.getContext();
    String status = this.activity.statusEditText.getText().toString();
    this.activity.updateButton.animate().alpha(0.0F);
    this.activity.updateButton.setVisibility(View.GONE);
    this.activity.progressBar.animate().alpha(1.0F);
    this.activity.progressBar.setVisibility(View.VISIBLE);
    FenrozaApp.trackEvent("Add_Status");
    ApiClient.getMainService().updateStatus(status, new StatusSaveCallback(this));
  }
}

/*
 * View that inflates the results-end card into itself and shows a caller-supplied message in its
 * one text view.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class ResultEndView extends LinearLayout {

  private TextView endMessageView;

  public ResultEndView(Context context) {
    super(context);
    this.endMessageView = (TextView) LayoutInflater.from(context)
        .inflate(R.layout.cardview_result_list_end, this).findViewById(R.id.result_end_message);
  }

  public void setResultEndMessage(String resultEndMessage) {
    this.endMessageView.setText(resultEndMessage);
  }

  /**
   * Takes a string resource id, which TextView resolves through the view's resources.
   */
  public void setResultEndMessage(int resultEndMessage) {
    this.endMessageView.setText(resultEndMessage);
  }
}

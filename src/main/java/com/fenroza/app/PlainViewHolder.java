/*
 * ViewHolder storing only its view; the itemView field hides the inherited one.
 */
package com.fenroza.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class PlainViewHolder extends RecyclerView.ViewHolder {

  View itemView;
  public PlainViewHolder(View itemView) {
    super(itemView);
    this.itemView = itemView;
  }
}

/*
 * Card view that inflates a header, description and action text into itself and reports taps on
 * the action text to an optional listener. Callers fill the texts through the setters, each taking
 * either a string or a string resource id. The listener may be registered at any time after
 * construction, because it is read only when a tap happens.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class EnableLocation extends LinearLayout {

  public TextView actionView;
  private EnableLocationListener enableLocationListener;
  private TextView descriptionView;
  private TextView headerView;
  private View view;

  public EnableLocation(Context context) {
    super(context);
    this.view = LayoutInflater.from(context).inflate(R.layout.cardview_enable_location, this);
    this.headerView = (TextView) this.view.findViewById(R.id.invite_card_header);
    this.descriptionView = (TextView) this.view.findViewById(R.id.invite_card_description);
    // actionView is public, so giving it another OnClickListener replaces this one and stops the
    // listener calls.
    this.actionView = (TextView) this.view.findViewById(R.id.invite_card_action);
    this.actionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With no listener set, the tap is ignored.
        if (enableLocationListener != null) {
          enableLocationListener.onEnableLocation();
        }
      }
    });
  }

  public void setTitle(String title) {
    this.headerView.setText(title);
  }

  public void setTitle(int title) {
    this.headerView.setText(title);
  }

  public void setMessage(String message) {
    this.descriptionView.setText(message);
  }

  public void setMessage(int message) {
    this.descriptionView.setText(message);
  }

  public void setActon(String action) {
    this.actionView.setText(action);
  }

  public void setActon(int action) {
    this.actionView.setText(action);
  }

  public void setEnableLocationListener(EnableLocationListener enableLocationListener) {
    this.enableLocationListener = enableLocationListener;
  }

  public interface EnableLocationListener {
    void onEnableLocation();
  }
}

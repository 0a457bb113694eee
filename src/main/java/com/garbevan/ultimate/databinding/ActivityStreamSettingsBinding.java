/*
 * Wraps the activity_stream_settings layout in a typed holder. inflate builds the view tree and
 * passes its root to bind, which finds the radio group, three radio buttons and a title by id.
 * bind returns a fully filled instance or throws naming the first view it could not find, so
 * callers can use every field without null checks.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityStreamSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioAuto;

  /**
   * The buttons are looked up from the root, not from this group, so bind does not check that they
   * are nested inside it.
   */
  @NonNull
  public final RadioGroup radioGroupStream;

  @NonNull
  public final RadioButton radioHls;

  @NonNull
  public final RadioButton radioMpeg;

  /**
   * The same instance as rootView, taken by a cast in bind rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout streamSettingsRoot;

  @NonNull
  public final TextView txtStreamSettingsTitle;

  private ActivityStreamSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioAuto, @NonNull RadioGroup radioGroupStream,
      @NonNull RadioButton radioHls, @NonNull RadioButton radioMpeg,
      @NonNull LinearLayout streamSettingsRoot, @NonNull TextView txtStreamSettingsTitle) {
    this.rootView = rootView;
    this.radioAuto = radioAuto;
    this.radioGroupStream = radioGroupStream;
    this.radioHls = radioHls;
    this.radioMpeg = radioMpeg;
    this.streamSettingsRoot = streamSettingsRoot;
    this.txtStreamSettingsTitle = txtStreamSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStreamSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStreamSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so it only supplies layout params; whether to
    // attach is decided just below.
    View root = inflater.inflate(R.layout.activity_stream_settings, parent, false);
    // A true attachToParent with a null parent reaches addView on null, so callers must pass a
    // parent whenever they attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order decides which id the exception names when more than one view is missing;
   * radioAuto is checked first.
   */
  @NonNull
  public static ActivityStreamSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the shared error path below, with id set to that view.
    int id;
    missingId: {
      id = R.id.radioAuto;
      RadioButton radioAuto = ViewBindings.findChildViewById(rootView, id);
      if (radioAuto == null) {
        break missingId;
      }

      id = R.id.radioGroupStream;
      RadioGroup radioGroupStream = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupStream == null) {
        break missingId;
      }

      id = R.id.radioHls;
      RadioButton radioHls = ViewBindings.findChildViewById(rootView, id);
      if (radioHls == null) {
        break missingId;
      }

      id = R.id.radioMpeg;
      RadioButton radioMpeg = ViewBindings.findChildViewById(rootView, id);
      if (radioMpeg == null) {
        break missingId;
      }

      // A root of any other type throws a ClassCastException here instead of the missing-view
      // error.
      LinearLayout streamSettingsRoot = (LinearLayout) rootView;

      id = R.id.txtStreamSettingsTitle;
      TextView txtStreamSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStreamSettingsTitle == null) {
        break missingId;
      }

      return new ActivityStreamSettingsBinding((LinearLayout) rootView, radioAuto, radioGroupStream,
          radioHls, radioMpeg, streamSettingsRoot, txtStreamSettingsTitle);
    }
    // For example, if radioHls is absent, this gives the name com.garbevan.ultimate:id/radioHls
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

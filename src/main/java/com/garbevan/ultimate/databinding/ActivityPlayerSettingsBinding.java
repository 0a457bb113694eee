/*
 * Binds the activity_player_settings layout to typed fields: a LinearLayout root holding a title
 * and a radio group with five radio buttons. The inflate overloads create the layout and call
 * bind, which resolves the title, the group and each button by id. The instance is built only when
 * all of them exist; otherwise bind throws, naming the first absent id.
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

public final class ActivityPlayerSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the root itself, taken by a cast in bind, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout playerSettingsRoot;

  @NonNull
  public final RadioButton radioAuto;

  @NonNull
  public final RadioButton radioExterno;

  @NonNull
  public final RadioGroup radioGroupPlayer;

  @NonNull
  public final RadioButton radioInterno;

  @NonNull
  public final RadioButton radioMx;

  @NonNull
  public final RadioButton radioVlc;

  @NonNull
  public final TextView txtPlayerSettingsTitle;

  private ActivityPlayerSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout playerSettingsRoot, @NonNull RadioButton radioAuto,
      @NonNull RadioButton radioExterno, @NonNull RadioGroup radioGroupPlayer,
      @NonNull RadioButton radioInterno, @NonNull RadioButton radioMx, @NonNull RadioButton radioVlc,
      @NonNull TextView txtPlayerSettingsTitle) {
    this.rootView = rootView;
    this.playerSettingsRoot = playerSettingsRoot;
    this.radioAuto = radioAuto;
    this.radioExterno = radioExterno;
    this.radioGroupPlayer = radioGroupPlayer;
    this.radioInterno = radioInterno;
    this.radioMx = radioMx;
    this.radioVlc = radioVlc;
    this.txtPlayerSettingsTitle = txtPlayerSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflated root is returned, and attaching happens separately
    // below. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_player_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerSettingsBinding bind(@NonNull View rootView) {
    // Each id is recorded before its search, so a break leaves id naming the first view found
    // missing.
    int id;
    missingId: {
      // The cast comes before any lookup because findChildViewById never matches rootView itself.
      // A root that is not a LinearLayout fails with ClassCastException before any id is checked.
      LinearLayout playerSettingsRoot = (LinearLayout) rootView;

      id = R.id.radioAuto;
      RadioButton radioAuto = ViewBindings.findChildViewById(rootView, id);
      if (radioAuto == null) {
        break missingId;
      }

      id = R.id.radioExterno;
      RadioButton radioExterno = ViewBindings.findChildViewById(rootView, id);
      if (radioExterno == null) {
        break missingId;
      }

      // The group and its buttons are each searched for separately from rootView. The search goes
      // through all descendants, so buttons nested inside the group are found whether or not the
      // group was looked up first.
      id = R.id.radioGroupPlayer;
      RadioGroup radioGroupPlayer = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupPlayer == null) {
        break missingId;
      }

      id = R.id.radioInterno;
      RadioButton radioInterno = ViewBindings.findChildViewById(rootView, id);
      if (radioInterno == null) {
        break missingId;
      }

      id = R.id.radioMx;
      RadioButton radioMx = ViewBindings.findChildViewById(rootView, id);
      if (radioMx == null) {
        break missingId;
      }

      id = R.id.radioVlc;
      RadioButton radioVlc = ViewBindings.findChildViewById(rootView, id);
      if (radioVlc == null) {
        break missingId;
      }

      id = R.id.txtPlayerSettingsTitle;
      TextView txtPlayerSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPlayerSettingsTitle == null) {
        break missingId;
      }

      return new ActivityPlayerSettingsBinding((LinearLayout) rootView, playerSettingsRoot,
          radioAuto, radioExterno, radioGroupPlayer, radioInterno, radioMx, radioVlc,
          txtPlayerSettingsTitle);
    }
    // Reached only via a break. A missing radioVlc, for example, gives a message ending in
    // id/radioVlc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the splash screen layout. inflate builds the view tree from R.layout.activity_main and
 * hands its root to bind. bind looks up eight required child views by id and stores them in final
 * fields, so callers reach each view without repeated searches. If any view is absent, binding
 * stops with a NullPointerException naming that view's resource, so an instance exists only when
 * every view was found.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgSplashLogo;

  @NonNull
  public final TextView logoText;

  @NonNull
  public final ProgressBar progressSplashSync;

  @NonNull
  public final LinearLayout splashContent;

  @NonNull
  public final TextView txtDeviceInfo;

  @NonNull
  public final TextView txtSplashMessage;

  @NonNull
  public final TextView txtSplashPercent;

  @NonNull
  public final TextView txtSplashSteps;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgSplashLogo, @NonNull TextView logoText,
      @NonNull ProgressBar progressSplashSync, @NonNull LinearLayout splashContent,
      @NonNull TextView txtDeviceInfo, @NonNull TextView txtSplashMessage,
      @NonNull TextView txtSplashPercent, @NonNull TextView txtSplashSteps) {
    this.rootView = rootView;
    this.imgSplashLogo = imgSplashLogo;
    this.logoText = logoText;
    this.progressSplashSync = progressSplashSync;
    this.splashContent = splashContent;
    this.txtDeviceInfo = txtDeviceInfo;
    this.txtSplashMessage = txtSplashMessage;
    this.txtSplashPercent = txtSplashPercent;
    this.txtSplashSteps = txtSplashSteps;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached nowhere;
    // the caller must install getRoot() itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here so the inflater returns the layout's own root, which bind needs;
    // a non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with null this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in field order, so the error names the earliest absent view: if logoText and
    // txtSplashSteps are both missing, id still holds R.id.logoText at the break.
    missingId: {
      id = R.id.imgSplashLogo;
      ImageView imgSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgSplashLogo == null) {
        break missingId;
      }

      id = R.id.logoText;
      TextView logoText = ViewBindings.findChildViewById(rootView, id);
      if (logoText == null) {
        break missingId;
      }

      id = R.id.progressSplashSync;
      ProgressBar progressSplashSync = ViewBindings.findChildViewById(rootView, id);
      if (progressSplashSync == null) {
        break missingId;
      }

      id = R.id.splashContent;
      LinearLayout splashContent = ViewBindings.findChildViewById(rootView, id);
      if (splashContent == null) {
        break missingId;
      }

      id = R.id.txtDeviceInfo;
      TextView txtDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceInfo == null) {
        break missingId;
      }

      id = R.id.txtSplashMessage;
      TextView txtSplashMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashMessage == null) {
        break missingId;
      }

      id = R.id.txtSplashPercent;
      TextView txtSplashPercent = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashPercent == null) {
        break missingId;
      }

      id = R.id.txtSplashSteps;
      TextView txtSplashSteps = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashSteps == null) {
        break missingId;
      }

      // This cast throws ClassCastException when the bound root is not a ConstraintLayout, even if
      // every child was found.
      return new ActivityMainBinding((ConstraintLayout) rootView, imgSplashLogo, logoText,
          progressSplashSync, splashContent, txtDeviceInfo, txtSplashMessage, txtSplashPercent,
          txtSplashSteps);
    }
    // getResourceName turns the integer id into its package:type/entry name, so the message shows
    // which layout id is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

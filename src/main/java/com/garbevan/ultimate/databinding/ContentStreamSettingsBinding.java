/*
 * Binds content_stream_settings, a layout whose binding exposes only its ConstraintLayout root and
 * no child views, so bind needs no lookups and cannot fail for a missing view.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.garbevan.ultimate.R;

public final class ContentStreamSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentStreamSettingsBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentStreamSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentStreamSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_stream_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks rootView for null by hand despite the annotation, so a null argument fails with a
   * message naming the parameter. A root that is not a ConstraintLayout fails at the cast with
   * ClassCastException.
   */
  @NonNull
  public static ContentStreamSettingsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ContentStreamSettingsBinding((ConstraintLayout) rootView);
  }
}

/*
 * Binds the activity_live_tv layout, a LinearLayout root with a single required ListView. The
 * inflate methods build the hierarchy and call bind, and bind either returns both references or
 * throws naming the missing ID.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityLiveTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listLiveCategories;

  /**
   * Private, so each instance has passed bind's null check on the list.
   */
  private ActivityLiveTvBinding(@NonNull LinearLayout rootView,
      @NonNull ListView listLiveCategories) {
    this.rootView = rootView;
    this.listLiveCategories = listLiveCategories;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params during inflation; attachment happens just when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_live_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveTvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, a break can only mean listLiveCategories was not found, and id already
    // holds its ID for the message.
    missingId: {
      id = R.id.listLiveCategories;
      ListView listLiveCategories = ViewBindings.findChildViewById(rootView, id);
      if (listLiveCategories == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here even though the list was
      // found.
      return new ActivityLiveTvBinding((LinearLayout) rootView, listLiveCategories);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

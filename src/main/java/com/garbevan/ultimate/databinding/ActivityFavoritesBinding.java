/*
 * Holds typed references to the four buttons of the favorites screen, with a LinearLayout as root.
 * inflate builds the layout and passes its root to bind, which finds the buttons by id in a fixed
 * order and throws on the first one missing, so a returned instance has no null field. Buttons are
 * found anywhere below the root, not only among its direct children.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityFavoritesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFavBack;

  @NonNull
  public final Button btnFavLive;

  @NonNull
  public final Button btnFavMovies;

  @NonNull
  public final Button btnFavSeries;

  /**
   * Only stores its arguments; bind has already checked that each one is non-null.
   */
  private ActivityFavoritesBinding(@NonNull LinearLayout rootView, @NonNull Button btnFavBack,
      @NonNull Button btnFavLive, @NonNull Button btnFavMovies, @NonNull Button btnFavSeries) {
    this.rootView = rootView;
    this.btnFavBack = btnFavBack;
    this.btnFavLive = btnFavLive;
    this.btnFavMovies = btnFavMovies;
    this.btnFavSeries = btnFavSeries;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root rather than the parent; the explicit addView
    // below does the attaching and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each of the four lookups is cast to Button, so a view of another class under that id throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityFavoritesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if btnFavBack and btnFavLive exist but btnFavMovies does not, the block exits
    // with id equal to R.id.btnFavMovies and btnFavSeries is never looked up.
    missingId: {
      id = R.id.btnFavBack;
      Button btnFavBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFavBack == null) {
        break missingId;
      }

      id = R.id.btnFavLive;
      Button btnFavLive = ViewBindings.findChildViewById(rootView, id);
      if (btnFavLive == null) {
        break missingId;
      }

      id = R.id.btnFavMovies;
      Button btnFavMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnFavMovies == null) {
        break missingId;
      }

      id = R.id.btnFavSeries;
      Button btnFavSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnFavSeries == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityFavoritesBinding((LinearLayout) rootView, btnFavBack, btnFavLive,
          btnFavMovies, btnFavSeries);
    }
    // Gives the full name, such as com.garbevan.ultimate:id/btnFavMovies, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

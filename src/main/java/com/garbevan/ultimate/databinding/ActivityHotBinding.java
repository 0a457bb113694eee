/*
 * Holds typed references to two buttons and a title image of the hot screen, with a LinearLayout
 * as root. inflate builds the layout and passes its root to bind, which looks up the three views
 * by id in a fixed order and throws on the first one absent, so a returned instance has no null
 * field.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityHotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnHotChannels;

  @NonNull
  public final Button btnHotMovies;

  @NonNull
  public final ImageView imgHotTitle;

  /**
   * Only stores its arguments, each already checked by bind.
   */
  private ActivityHotBinding(@NonNull LinearLayout rootView, @NonNull Button btnHotChannels,
      @NonNull Button btnHotMovies, @NonNull ImageView imgHotTitle) {
    this.rootView = rootView;
    this.btnHotChannels = btnHotChannels;
    this.btnHotMovies = btnHotMovies;
    this.imgHotTitle = imgHotTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHotBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root; when attachToParent is true, parent must not
    // be null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_hot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search all descendants of rootView, and a view of the wrong class under an id throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityHotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if btnHotChannels is found but btnHotMovies is not, the block exits with id
    // equal to R.id.btnHotMovies and imgHotTitle is never looked up.
    missingId: {
      id = R.id.btnHotChannels;
      Button btnHotChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnHotChannels == null) {
        break missingId;
      }

      id = R.id.btnHotMovies;
      Button btnHotMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnHotMovies == null) {
        break missingId;
      }

      id = R.id.imgHotTitle;
      ImageView imgHotTitle = ViewBindings.findChildViewById(rootView, id);
      if (imgHotTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ActivityHotBinding((LinearLayout) rootView, btnHotChannels, btnHotMovies,
          imgHotTitle);
    }
    // Gives the full name, such as com.garbevan.ultimate:id/btnHotMovies, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

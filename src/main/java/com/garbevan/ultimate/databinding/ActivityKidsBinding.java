/*
 * Holds typed references to the views of the activity_kids layout: a LinearLayout root with four
 * buttons and an image beneath it. The two inflate methods create the hierarchy and hand its root
 * to bind, or a caller can pass an already inflated root to bind directly. bind resolves each
 * child by ID and either returns an instance with every field set or throws, so fields are never
 * null on a returned object.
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

public final class ActivityKidsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnKidsGames;

  @NonNull
  public final Button btnKidsLive;

  @NonNull
  public final Button btnKidsMovies;

  @NonNull
  public final Button btnKidsSeries;

  @NonNull
  public final ImageView imgKidsTitle;

  /**
   * Private, so every instance comes from bind, which has already null-checked each argument.
   */
  private ActivityKidsBinding(@NonNull LinearLayout rootView, @NonNull Button btnKidsGames,
      @NonNull Button btnKidsLive, @NonNull Button btnKidsMovies, @NonNull Button btnKidsSeries,
      @NonNull ImageView imgKidsTitle) {
    this.rootView = rootView;
    this.btnKidsGames = btnKidsGames;
    this.btnKidsLive = btnKidsLive;
    this.btnKidsMovies = btnKidsMovies;
    this.btnKidsSeries = btnKidsSeries;
    this.imgKidsTitle = imgKidsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must place getRoot() itself, for
   * example with setContentView.
   */
  @NonNull
  public static ActivityKidsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKidsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view separately lets parent supply layout params during
    // inflation while attachment follows attachToParent alone; attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_kids, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKidsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first
    // missing view in this fixed order. For example, with btnKidsGames present and btnKidsLive
    // absent, id holds R.id.btnKidsLive, the remaining lookups are skipped, and the exception
    // names btnKidsLive even if later views are also missing.
    missingId: {
      id = R.id.btnKidsGames;
      Button btnKidsGames = ViewBindings.findChildViewById(rootView, id);
      if (btnKidsGames == null) {
        break missingId;
      }

      id = R.id.btnKidsLive;
      Button btnKidsLive = ViewBindings.findChildViewById(rootView, id);
      if (btnKidsLive == null) {
        break missingId;
      }

      id = R.id.btnKidsMovies;
      Button btnKidsMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnKidsMovies == null) {
        break missingId;
      }

      id = R.id.btnKidsSeries;
      Button btnKidsSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnKidsSeries == null) {
        break missingId;
      }

      id = R.id.imgKidsTitle;
      ImageView imgKidsTitle = ViewBindings.findChildViewById(rootView, id);
      if (imgKidsTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here even when every child was found.
      return new ActivityKidsBinding((LinearLayout) rootView, btnKidsGames, btnKidsLive,
          btnKidsMovies, btnKidsSeries, imgKidsTitle);
    }
    // Reached only through a break; the resource name makes the message readable instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

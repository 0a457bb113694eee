/*
 * Binds the item_series layout, exposing two ImageViews, a poster and a badge, plus two TextViews.
 * The inflate overloads create the tree and pass it to bind, which looks up the four ids in turn
 * and either constructs the binding through the private constructor or throws naming the first
 * missing id. bind also accepts a tree inflated by other code, as long as its root is a
 * LinearLayout containing all four ids.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ItemSeriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgSeriesPoster;

  @NonNull
  public final ImageView imgSeriesStreamingBadge;

  @NonNull
  public final TextView txtSeriesFavorite;

  @NonNull
  public final TextView txtSeriesName;

  private ItemSeriesBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgSeriesPoster,
      @NonNull ImageView imgSeriesStreamingBadge, @NonNull TextView txtSeriesFavorite,
      @NonNull TextView txtSeriesName) {
    this.rootView = rootView;
    this.imgSeriesPoster = imgSeriesPoster;
    this.imgSeriesStreamingBadge = imgSeriesStreamingBadge;
    this.txtSeriesFavorite = txtSeriesFavorite;
    this.txtSeriesName = txtSeriesName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returned as LinearLayout, the narrower type of the root, so no cast is needed at the call
    // site.
    return rootView;
  }

  @NonNull
  public static ItemSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_series, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent; the add happens before bind, so a failing
      // bind still leaves the view attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // id is reassigned before each lookup so that after a break it names the view that was
    // missing, for example R.id.imgSeriesStreamingBadge when only the poster was found.
    missingId: {
      id = R.id.imgSeriesPoster;
      ImageView imgSeriesPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgSeriesPoster == null) {
        break missingId;
      }

      id = R.id.imgSeriesStreamingBadge;
      ImageView imgSeriesStreamingBadge = ViewBindings.findChildViewById(rootView, id);
      if (imgSeriesStreamingBadge == null) {
        break missingId;
      }

      id = R.id.txtSeriesFavorite;
      TextView txtSeriesFavorite = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesFavorite == null) {
        break missingId;
      }

      id = R.id.txtSeriesName;
      TextView txtSeriesName = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesName == null) {
        break missingId;
      }

      return new ItemSeriesBinding((LinearLayout) rootView, imgSeriesPoster,
          imgSeriesStreamingBadge, txtSeriesFavorite, txtSeriesName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

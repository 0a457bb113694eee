/*
 * Binds the item_channel layout: an ImageView and two TextViews become public final fields set
 * once in the private constructor. Both inflate overloads funnel into bind, which checks the three
 * ids in order and either builds the binding or throws naming the first missing one. Its field
 * names and ids match those of the live card binding, though it inflates a different layout.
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

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView txtChannelFavorite;

  @NonNull
  public final TextView txtChannelName;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgLogo,
      @NonNull TextView txtChannelFavorite, @NonNull TextView txtChannelName) {
    this.rootView = rootView;
    this.imgLogo = imgLogo;
    this.txtChannelFavorite = txtChannelFavorite;
    this.txtChannelName = txtChannelName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // getRoot returns the LinearLayout type rather than plain View, so callers can use
    // LinearLayout methods without casting.
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps inflation from attaching; parent only supplies layout params, and attaching
    // happens below only on request.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Each break exits this block with id still set to the view just looked up; if imgLogo is
    // missing, no later lookup runs.
    missingId: {
      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.txtChannelFavorite;
      TextView txtChannelFavorite = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelFavorite == null) {
        break missingId;
      }

      id = R.id.txtChannelName;
      TextView txtChannelName = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelName == null) {
        break missingId;
      }

      return new ItemChannelBinding((LinearLayout) rootView, imgLogo, txtChannelFavorite,
          txtChannelName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

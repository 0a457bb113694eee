/*
 * Binds the item_live_card layout, exposing its logo ImageView and two TextViews as fields.
 * inflate creates the tree, optionally adds it to a parent, and passes it to bind; bind resolves
 * imgLogo, txtChannelFavorite and txtChannelName in that order and returns a binding only if all
 * three exist. The ids are shared with the channel item binding, so the same R.id values resolve
 * here against a different layout.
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

public final class ItemLiveCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView txtChannelFavorite;

  @NonNull
  public final TextView txtChannelName;

  private ItemLiveCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgLogo,
      @NonNull TextView txtChannelFavorite, @NonNull TextView txtChannelName) {
    this.rootView = rootView;
    this.imgLogo = imgLogo;
    this.txtChannelFavorite = txtChannelFavorite;
    this.txtChannelName = txtChannelName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveCardBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent, so the root gets no layout params from a
    // container until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_live_card, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveCardBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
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

      // The cast requires item_live_card's root to be a LinearLayout.
      return new ItemLiveCardBinding((LinearLayout) rootView, imgLogo, txtChannelFavorite,
          txtChannelName);
    }
    // Only the failure path gets here; id names the lookup that returned null, and getResourceName
    // turns it into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

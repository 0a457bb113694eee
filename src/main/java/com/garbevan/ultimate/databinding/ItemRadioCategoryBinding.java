/*
 * Binds the item_radio_category layout, exposing its two TextViews as fields. Both inflate
 * overloads route through bind, which finds txtRadioCategory and then txtRadioCategoryCount below
 * the given root and throws naming the first id it cannot find. bind can also wrap a tree inflated
 * elsewhere, as long as it holds both ids.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ItemRadioCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtRadioCategory;

  @NonNull
  public final TextView txtRadioCategoryCount;

  private ItemRadioCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtRadioCategory, @NonNull TextView txtRadioCategoryCount) {
    this.rootView = rootView;
    this.txtRadioCategory = txtRadioCategory;
    this.txtRadioCategoryCount = txtRadioCategoryCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRadioCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching, so the returned root is
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRadioCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_radio_category, parent, false);
    if (attachToParent) {
      // This branch dereferences parent, so a null parent is allowed only together with
      // attachToParent false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRadioCategoryBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.txtRadioCategory;
      TextView txtRadioCategory = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioCategory == null) {
        break missingId;
      }

      id = R.id.txtRadioCategoryCount;
      TextView txtRadioCategoryCount = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioCategoryCount == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to succeed.
      return new ItemRadioCategoryBinding((LinearLayout) rootView, txtRadioCategory,
          txtRadioCategoryCount);
    }
    // id here is whichever lookup broke out; a missing txtRadioCategoryCount, for example, is
    // reported even though txtRadioCategory was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_category layout so callers reach its two TextViews through typed fields instead
 * of repeated id lookups. Either inflate overload builds the view tree and hands it to bind, which
 * resolves each required child and constructs the binding; bind can also be called directly on a
 * tree inflated elsewhere.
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

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtCategoryCount;

  @NonNull
  public final TextView txtCategoryName;

  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull TextView txtCategoryCount,
      @NonNull TextView txtCategoryName) {
    this.rootView = rootView;
    this.txtCategoryCount = txtCategoryCount;
    this.txtCategoryName = txtCategoryName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent's layout params without
    // attaching, so attaching stays under this method's control.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, otherwise this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.txtCategoryCount;
      TextView txtCategoryCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCategoryCount == null) {
        break missingId;
      }

      id = R.id.txtCategoryName;
      TextView txtCategoryName = ViewBindings.findChildViewById(rootView, id);
      if (txtCategoryName == null) {
        break missingId;
      }

      // The root of item_category must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemCategoryBinding((LinearLayout) rootView, txtCategoryCount, txtCategoryName);
    }
    // Reached only via break, so id holds the id that failed; for example a missing
    // txtCategoryName yields a name ending in id/txtCategoryName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

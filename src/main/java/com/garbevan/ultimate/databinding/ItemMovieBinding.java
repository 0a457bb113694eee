/*
 * Binds the item_movie layout, giving callers typed access to its poster ImageView and three
 * TextViews. The public inflate overloads create the view tree and delegate to bind, which looks
 * up the four ids one after another and constructs the binding through the private constructor
 * only when every lookup succeeds. The fields are final and set once, so a binding keeps referring
 * to the views of the tree it was bound to.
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

public final class ItemMovieBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgMoviePoster;

  @NonNull
  public final TextView txtMovieFavorite;

  @NonNull
  public final TextView txtMovieMeta;

  @NonNull
  public final TextView txtMovieName;

  /**
   * Private, so every instance comes from bind and every field has passed its null check.
   */
  private ItemMovieBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgMoviePoster,
      @NonNull TextView txtMovieFavorite, @NonNull TextView txtMovieMeta,
      @NonNull TextView txtMovieName) {
    this.rootView = rootView;
    this.imgMoviePoster = imgMoviePoster;
    this.txtMovieFavorite = txtMovieFavorite;
    this.txtMovieMeta = txtMovieMeta;
    this.txtMovieName = txtMovieName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps the root's layout params suited to that
    // parent's type while leaving the add to the branch below.
    View root = inflater.inflate(R.layout.item_movie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Lookups run in field order: poster, favorite, meta, name; if both meta and name are missing,
    // only meta is reported because the break stops at the first null.
    missingId: {
      id = R.id.imgMoviePoster;
      ImageView imgMoviePoster = ViewBindings.findChildViewById(rootView, id);
      if (imgMoviePoster == null) {
        break missingId;
      }

      id = R.id.txtMovieFavorite;
      TextView txtMovieFavorite = ViewBindings.findChildViewById(rootView, id);
      if (txtMovieFavorite == null) {
        break missingId;
      }

      id = R.id.txtMovieMeta;
      TextView txtMovieMeta = ViewBindings.findChildViewById(rootView, id);
      if (txtMovieMeta == null) {
        break missingId;
      }

      id = R.id.txtMovieName;
      TextView txtMovieName = ViewBindings.findChildViewById(rootView, id);
      if (txtMovieName == null) {
        break missingId;
      }

      return new ItemMovieBinding((LinearLayout) rootView, imgMoviePoster, txtMovieFavorite,
          txtMovieMeta, txtMovieName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException carrying the resource name rather than returning null, so a
    // layout lacking a view fails at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

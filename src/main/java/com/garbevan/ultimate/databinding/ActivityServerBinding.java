/*
 * Binds the activity_server layout to an optional logo image, a required LinearLayout and a
 * required title text view. The root is kept as a plain View, so any root type is accepted. The
 * inflate overloads build the tree and delegate to bind, which throws only when the layout or the
 * title is absent.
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

public final class ActivityServerBinding implements ViewBinding {
  /**
   * Typed as View because bind never casts the root, so getRoot() works whatever the root element
   * is.
   */
  @NonNull
  private final View rootView;

  @Nullable
  public final ImageView imgServerLogo;

  @NonNull
  public final LinearLayout serverLayout;

  @NonNull
  public final TextView titleServer;

  private ActivityServerBinding(@NonNull View rootView, @Nullable ImageView imgServerLogo,
      @NonNull LinearLayout serverLayout, @NonNull TextView titleServer) {
    this.rootView = rootView;
    this.imgServerLogo = imgServerLogo;
    this.serverLayout = serverLayout;
    this.titleServer = titleServer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the tree unattached for the caller to place through getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout parameters at this point; attaching through addView needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The logo is optional in this layout, so it may be null.
      id = R.id.imgServerLogo;
      ImageView imgServerLogo = ViewBindings.findChildViewById(rootView, id);

      // id is overwritten here before any break can occur, so the missing-view error never names
      // the logo.
      id = R.id.serverLayout;
      LinearLayout serverLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverLayout == null) {
        break missingId;
      }

      id = R.id.titleServer;
      TextView titleServer = ViewBindings.findChildViewById(rootView, id);
      if (titleServer == null) {
        break missingId;
      }

      // No cast is applied, so a root of any View subclass is accepted.
      return new ActivityServerBinding(rootView, imgServerLogo, serverLayout, titleServer);
    }
    // Reached only when serverLayout or titleServer is absent; the message carries that view's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to two buttons and a logo image of the mode selection screen, with a
 * LinearLayout as root. inflate builds the layout and hands its root to bind, which finds each
 * view by id in a fixed order and throws on the first one missing, so every field of a returned
 * instance is non-null.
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

public final class ActivityHomeModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnModeMobile;

  @NonNull
  public final Button btnModeTv;

  @NonNull
  public final ImageView imgHomeModeLogo;

  /**
   * Only stores its arguments; bind has already rejected nulls.
   */
  private ActivityHomeModeBinding(@NonNull LinearLayout rootView, @NonNull Button btnModeMobile,
      @NonNull Button btnModeTv, @NonNull ImageView imgHomeModeLogo) {
    this.rootView = rootView;
    this.btnModeMobile = btnModeMobile;
    this.btnModeTv = btnModeTv;
    this.imgHomeModeLogo = imgHomeModeLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeModeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root itself; addView below then needs a non-null
    // parent if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_home_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup's result is cast to the local's type, so a view of another class under that id
   * throws ClassCastException.
   */
  @NonNull
  public static ActivityHomeModeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if both buttons exist but imgHomeModeLogo does not, the block exits with id
    // equal to R.id.imgHomeModeLogo.
    missingId: {
      id = R.id.btnModeMobile;
      Button btnModeMobile = ViewBindings.findChildViewById(rootView, id);
      if (btnModeMobile == null) {
        break missingId;
      }

      id = R.id.btnModeTv;
      Button btnModeTv = ViewBindings.findChildViewById(rootView, id);
      if (btnModeTv == null) {
        break missingId;
      }

      id = R.id.imgHomeModeLogo;
      ImageView imgHomeModeLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeModeLogo == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityHomeModeBinding((LinearLayout) rootView, btnModeMobile, btnModeTv,
          imgHomeModeLogo);
    }
    // Gives the full name, such as com.garbevan.ultimate:id/imgHomeModeLogo, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

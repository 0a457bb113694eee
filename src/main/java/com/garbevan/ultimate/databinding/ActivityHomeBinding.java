/*
 * Holds typed references to two buttons and a text view of the home screen, with a LinearLayout as
 * root. inflate builds the layout and delegates to bind, which looks up the three views by id in a
 * fixed order and throws naming the first one absent, so a returned instance never holds null.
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

import com.google.android.material.button.MaterialButton;
import com.garbevan.ultimate.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConta;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final TextView txtUser;

  /**
   * Only stores its arguments, each already checked by bind.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnConta,
      @NonNull MaterialButton btnLogout, @NonNull TextView txtUser) {
    this.rootView = rootView;
    this.btnConta = btnConta;
    this.btnLogout = btnLogout;
    this.txtUser = txtUser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root; when attachToParent is true, parent must not
    // be null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search every descendant of rootView, and a view of the wrong class under an id throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if btnConta is found but btnLogout is not, the block exits with id equal to
    // R.id.btnLogout.
    missingId: {
      id = R.id.btnConta;
      MaterialButton btnConta = ViewBindings.findChildViewById(rootView, id);
      if (btnConta == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.txtUser;
      TextView txtUser = ViewBindings.findChildViewById(rootView, id);
      if (txtUser == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ActivityHomeBinding((LinearLayout) rootView, btnConta, btnLogout, txtUser);
    }
    // Gives the full name, such as com.garbevan.ultimate:id/btnLogout, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

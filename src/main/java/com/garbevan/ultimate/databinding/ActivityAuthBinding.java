/*
 * Holds typed references to the widgets of the login screen: two buttons, a checkbox, two text
 * inputs with their enclosing layouts, a logo and two text views. inflate builds the layout and
 * delegates to bind, and bind finds each widget by id in a fixed order, throwing on the first one
 * absent, so every field of a returned instance is non-null. Unlike the other bindings here, the
 * root is kept as a plain View and is never cast.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garbevan.ultimate.R;

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * Typed as View, so getRoot returns View and bind accepts any root class without a
   * ClassCastException.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnTrial;

  @NonNull
  public final CheckBox checkAutoLogin;

  /**
   * Both the edit fields and their TextInputLayout containers are bound separately, so code can
   * set text on one and errors or hints on the other.
   */
  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editUser;

  @NonNull
  public final ImageView imgAuthLogo;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final TextInputLayout layoutUser;

  @NonNull
  public final TextView txtDeviceInfo;

  @NonNull
  public final TextView txtServerName;

  /**
   * Only stores its arguments; bind checks each one before calling it.
   */
  private ActivityAuthBinding(@NonNull View rootView, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnTrial, @NonNull CheckBox checkAutoLogin,
      @NonNull TextInputEditText editPassword, @NonNull TextInputEditText editUser,
      @NonNull ImageView imgAuthLogo, @NonNull TextInputLayout layoutPassword,
      @NonNull TextInputLayout layoutUser, @NonNull TextView txtDeviceInfo,
      @NonNull TextView txtServerName) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnTrial = btnTrial;
    this.checkAutoLogin = checkAutoLogin;
    this.editPassword = editPassword;
    this.editUser = editUser;
    this.imgAuthLogo = imgAuthLogo;
    this.layoutPassword = layoutPassword;
    this.layoutUser = layoutUser;
    this.txtDeviceInfo = txtDeviceInfo;
    this.txtServerName = txtServerName;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root; when attachToParent is true, the addView
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ten lookups run in declaration order, and each cast to the local's type throws
   * ClassCastException if the view under that id is of another class.
   */
  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // For example, if btnLogin and btnTrial are found but checkAutoLogin is not, the block exits
    // with id equal to R.id.checkAutoLogin.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnTrial;
      MaterialButton btnTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnTrial == null) {
        break missingId;
      }

      id = R.id.checkAutoLogin;
      CheckBox checkAutoLogin = ViewBindings.findChildViewById(rootView, id);
      if (checkAutoLogin == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUser;
      TextInputEditText editUser = ViewBindings.findChildViewById(rootView, id);
      if (editUser == null) {
        break missingId;
      }

      id = R.id.imgAuthLogo;
      ImageView imgAuthLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgAuthLogo == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layoutUser;
      TextInputLayout layoutUser = ViewBindings.findChildViewById(rootView, id);
      if (layoutUser == null) {
        break missingId;
      }

      id = R.id.txtDeviceInfo;
      TextView txtDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceInfo == null) {
        break missingId;
      }

      id = R.id.txtServerName;
      TextView txtServerName = ViewBindings.findChildViewById(rootView, id);
      if (txtServerName == null) {
        break missingId;
      }

      // rootView is passed uncast, matching the plain View field.
      return new ActivityAuthBinding(rootView, btnLogin, btnTrial, checkAutoLogin, editPassword,
          editUser, imgAuthLogo, layoutPassword, layoutUser, txtDeviceInfo, txtServerName);
    }
    // Gives the full resource name, such as com.garbevan.ultimate:id/checkAutoLogin, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_login layout: two MaterialButtons, a logo image and a device-info text view
 * beneath a root of any view type. The inflate methods create the hierarchy and pass the root to
 * bind, and bind checks each of the four child IDs in alphabetical order. It returns an instance
 * with all fields set, or throws naming the first missing ID.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garbevan.ultimate.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as plain View and stored without a cast, so unlike the other bindings any root view type
   * is accepted; getRoot() therefore returns View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnEntrar;

  @NonNull
  public final MaterialButton btnTeste;

  @NonNull
  public final ImageView imgLoginLogo;

  @NonNull
  public final TextView txtDeviceInfo;

  /**
   * Private; bind is the only caller and has already confirmed all four views are non-null.
   */
  private ActivityLoginBinding(@NonNull View rootView, @NonNull MaterialButton btnEntrar,
      @NonNull MaterialButton btnTeste, @NonNull ImageView imgLoginLogo,
      @NonNull TextView txtDeviceInfo) {
    this.rootView = rootView;
    this.btnEntrar = btnEntrar;
    this.btnTeste = btnTeste;
    this.imgLoginLogo = imgLoginLogo;
    this.txtDeviceInfo = txtDeviceInfo;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params because attach is false here, and the addView below
    // attaches when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every search, so after a break it names the first absent view; e.g. if
    // btnEntrar and btnTeste resolve but imgLoginLogo does not, the message names imgLoginLogo and
    // txtDeviceInfo is never looked up.
    missingId: {
      id = R.id.btnEntrar;
      MaterialButton btnEntrar = ViewBindings.findChildViewById(rootView, id);
      if (btnEntrar == null) {
        break missingId;
      }

      id = R.id.btnTeste;
      MaterialButton btnTeste = ViewBindings.findChildViewById(rootView, id);
      if (btnTeste == null) {
        break missingId;
      }

      id = R.id.imgLoginLogo;
      ImageView imgLoginLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLoginLogo == null) {
        break missingId;
      }

      id = R.id.txtDeviceInfo;
      TextView txtDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceInfo == null) {
        break missingId;
      }

      // No cast is needed, so once all four children exist this step cannot fail on the root's
      // type.
      return new ActivityLoginBinding(rootView, btnEntrar, btnTeste, imgLoginLogo, txtDeviceInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

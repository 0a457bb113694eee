/*
 * Wraps the activity_seller_code layout so callers get its ScrollView root and four child views as
 * typed fields. Both inflate overloads build the view tree and pass it to bind, which looks up
 * each child by id and throws if any is absent. bind can also be called on its own for a tree that
 * was inflated elsewhere.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.garbevan.ultimate.R;

public final class ActivitySellerCodeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSellerContinue;

  @NonNull
  public final TextInputEditText editSellerCode;

  @NonNull
  public final ImageView imgSellerLogo;

  @NonNull
  public final TextView txtSellerDevice;

  private ActivitySellerCodeBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSellerContinue, @NonNull TextInputEditText editSellerCode,
      @NonNull ImageView imgSellerLogo, @NonNull TextView txtSellerDevice) {
    this.rootView = rootView;
    this.btnSellerContinue = btnSellerContinue;
    this.editSellerCode = editSellerCode;
    this.imgSellerLogo = imgSellerLogo;
    this.txtSellerDevice = txtSellerDevice;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySellerCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tree with no parent, so the caller has to attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySellerCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the parent supply layout parameters; the
    // view is attached only by addView below. parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_seller_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySellerCodeBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the most recent lookup, so when a lookup breaks out of this block,
    // the code after it can name exactly the first view that was not found.
    missingId: {
      id = R.id.btnSellerContinue;
      MaterialButton btnSellerContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnSellerContinue == null) {
        break missingId;
      }

      id = R.id.editSellerCode;
      TextInputEditText editSellerCode = ViewBindings.findChildViewById(rootView, id);
      if (editSellerCode == null) {
        break missingId;
      }

      id = R.id.imgSellerLogo;
      ImageView imgSellerLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgSellerLogo == null) {
        break missingId;
      }

      id = R.id.txtSellerDevice;
      TextView txtSellerDevice = ViewBindings.findChildViewById(rootView, id);
      if (txtSellerDevice == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivitySellerCodeBinding((ScrollView) rootView, btnSellerContinue,
          editSellerCode, imgSellerLogo, txtSellerDevice);
    }
    // Turns the numeric id into its full resource name, so the exception says which view is absent
    // rather than giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

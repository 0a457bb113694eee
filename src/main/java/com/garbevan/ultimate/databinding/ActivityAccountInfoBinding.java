/*
 * Holds typed references to the views of the account info screen so callers can reach them without
 * repeated lookups. Callers get an instance from inflate, which builds the layout and passes its
 * root to bind, or from bind on a tree that is already inflated; the private constructor leaves no
 * other way in. bind looks up each required view by id in a fixed order and throws on the first
 * one it cannot find, so a returned instance never has a null field. The root is a ScrollView and
 * is exposed both by getRoot and as accountScroll.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garbevan.ultimate.R;

/**
 * Every field is final and is set once in the constructor, so an instance keeps pointing at the
 * same view objects for its whole life.
 */
public final class ActivityAccountInfoBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot; bind casts the same object into accountScroll
   * as well.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout accountDataCard;

  @NonNull
  public final LinearLayout accountRoot;

  /**
   * Not looked up by id: bind fills it by casting the root, so it always refers to the same object
   * as rootView.
   */
  @NonNull
  public final ScrollView accountScroll;

  @NonNull
  public final MaterialButton btnRenewal;

  @NonNull
  public final ImageView imgSupportQr;

  @NonNull
  public final LinearLayout supportCard;

  @NonNull
  public final TextView txtAccountTitle;

  @NonNull
  public final TextView txtAppVersionAccount;

  @NonNull
  public final TextView txtDeviceId;

  @NonNull
  public final TextView txtExpire;

  @NonNull
  public final TextView txtMac;

  @NonNull
  public final TextView txtPlan;

  @NonNull
  public final TextView txtServer;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtSupportTitle;

  @NonNull
  public final TextView txtUser;

  /**
   * Only stores its arguments; bind has already checked that none of them is null.
   */
  private ActivityAccountInfoBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accountDataCard, @NonNull LinearLayout accountRoot,
      @NonNull ScrollView accountScroll, @NonNull MaterialButton btnRenewal,
      @NonNull ImageView imgSupportQr, @NonNull LinearLayout supportCard,
      @NonNull TextView txtAccountTitle, @NonNull TextView txtAppVersionAccount,
      @NonNull TextView txtDeviceId, @NonNull TextView txtExpire, @NonNull TextView txtMac,
      @NonNull TextView txtPlan, @NonNull TextView txtServer, @NonNull TextView txtStatus,
      @NonNull TextView txtSupportTitle, @NonNull TextView txtUser) {
    this.rootView = rootView;
    this.accountDataCard = accountDataCard;
    this.accountRoot = accountRoot;
    this.accountScroll = accountScroll;
    this.btnRenewal = btnRenewal;
    this.imgSupportQr = imgSupportQr;
    this.supportCard = supportCard;
    this.txtAccountTitle = txtAccountTitle;
    this.txtAppVersionAccount = txtAppVersionAccount;
    this.txtDeviceId = txtDeviceId;
    this.txtExpire = txtExpire;
    this.txtMac = txtMac;
    this.txtPlan = txtPlan;
    this.txtServer = txtServer;
    this.txtStatus = txtStatus;
    this.txtSupportTitle = txtSupportTitle;
    this.txtUser = txtUser;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityAccountInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because it is dereferenced to add the
   * root.
   */
  @NonNull
  public static ActivityAccountInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, while
    // still using parent, when given, to build layout params; attaching is left to the explicit
    // addView below.
    View root = inflater.inflate(R.layout.activity_account_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the descendants of rootView for the id, and the generic result is cast to
   * the local's type, so a view of another class under that id throws ClassCastException.
   */
  @NonNull
  public static ActivityAccountInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is reassigned before every lookup. For example, if accountDataCard and accountRoot are
    // found but btnRenewal is not, the break leaves id equal to R.id.btnRenewal and the later
    // lookups are skipped.
    missingId: {
      id = R.id.accountDataCard;
      LinearLayout accountDataCard = ViewBindings.findChildViewById(rootView, id);
      if (accountDataCard == null) {
        break missingId;
      }

      id = R.id.accountRoot;
      LinearLayout accountRoot = ViewBindings.findChildViewById(rootView, id);
      if (accountRoot == null) {
        break missingId;
      }

      // The scroll view is the root itself, not a child, so it is cast with no lookup and can
      // never take the missing-id path; a root of any other class throws ClassCastException here.
      ScrollView accountScroll = (ScrollView) rootView;

      id = R.id.btnRenewal;
      MaterialButton btnRenewal = ViewBindings.findChildViewById(rootView, id);
      if (btnRenewal == null) {
        break missingId;
      }

      id = R.id.imgSupportQr;
      ImageView imgSupportQr = ViewBindings.findChildViewById(rootView, id);
      if (imgSupportQr == null) {
        break missingId;
      }

      id = R.id.supportCard;
      LinearLayout supportCard = ViewBindings.findChildViewById(rootView, id);
      if (supportCard == null) {
        break missingId;
      }

      id = R.id.txtAccountTitle;
      TextView txtAccountTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAccountTitle == null) {
        break missingId;
      }

      id = R.id.txtAppVersionAccount;
      TextView txtAppVersionAccount = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersionAccount == null) {
        break missingId;
      }

      id = R.id.txtDeviceId;
      TextView txtDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceId == null) {
        break missingId;
      }

      id = R.id.txtExpire;
      TextView txtExpire = ViewBindings.findChildViewById(rootView, id);
      if (txtExpire == null) {
        break missingId;
      }

      id = R.id.txtMac;
      TextView txtMac = ViewBindings.findChildViewById(rootView, id);
      if (txtMac == null) {
        break missingId;
      }

      id = R.id.txtPlan;
      TextView txtPlan = ViewBindings.findChildViewById(rootView, id);
      if (txtPlan == null) {
        break missingId;
      }

      id = R.id.txtServer;
      TextView txtServer = ViewBindings.findChildViewById(rootView, id);
      if (txtServer == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtSupportTitle;
      TextView txtSupportTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSupportTitle == null) {
        break missingId;
      }

      id = R.id.txtUser;
      TextView txtUser = ViewBindings.findChildViewById(rootView, id);
      if (txtUser == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups have returned a view.
      return new ActivityAccountInfoBinding((ScrollView) rootView, accountDataCard, accountRoot,
          accountScroll, btnRenewal, imgSupportQr, supportCard, txtAccountTitle,
          txtAppVersionAccount, txtDeviceId, txtExpire, txtMac, txtPlan, txtServer, txtStatus,
          txtSupportTitle, txtUser);
    }
    // Converts the numeric id into its full resource name, for example
    // com.garbevan.ultimate:id/btnRenewal, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces at bind time, before any field is read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

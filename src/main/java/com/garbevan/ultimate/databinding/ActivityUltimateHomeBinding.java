/*
 * Binds the home screen layout to typed view references. `inflate` builds the view tree from
 * `R.layout.activity_ultimate_home`, and `bind` looks up each child by id to create one immutable
 * holder. Eleven buttons and four text views are required, and if any is absent `bind` throws a
 * `NullPointerException` that names that view's resource. The other fifteen child views are
 * optional and stay null when the inflated layout lacks them, so callers must null-check those
 * fields. `mobileHomeRoot` is not looked up: it is the root view itself.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

/**
 * Holds final references that are fixed at construction, so one instance stays tied to one
 * inflated tree. If the layout is inflated again, a new binding is needed.
 */
public final class ActivityUltimateHomeBinding implements ViewBinding {
  /**
   * The view passed to `bind`, which `getRoot` hands back. The activity typically passes it as its
   * content view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnAtualizar;

  @NonNull
  public final Button btnConfig;

  @NonNull
  public final Button btnFavoritos;

  @NonNull
  public final Button btnFilmes;

  @NonNull
  public final Button btnGravacoes;

  @NonNull
  public final Button btnHot;

  @NonNull
  public final Button btnKids;

  @NonNull
  public final Button btnRadio;

  @NonNull
  public final Button btnSeries;

  @NonNull
  public final Button btnTrocarLista;

  @NonNull
  public final Button btnTv;

  @Nullable
  public final LinearLayout homeServerInfoBox;

  @Nullable
  public final ImageView imgHomeLogo;

  @Nullable
  public final ImageView imgMobileHomeBanner;

  @Nullable
  public final FrameLayout mobileBannerContainer;

  @Nullable
  public final LinearLayout mobileBannerFallback;

  @Nullable
  public final TextView mobileHighlight1;

  @Nullable
  public final TextView mobileHighlight2;

  @Nullable
  public final TextView mobileHighlight3;

  @Nullable
  public final TextView mobileHighlight4;

  @Nullable
  public final TextView mobileHighlight5;

  @Nullable
  public final LinearLayout mobileHighlightsRow;

  @Nullable
  public final TextView mobileHighlightsTitle;

  @Nullable
  public final LinearLayout mobileHomeMainContent;

  /**
   * Always the same object as `rootView`, because `bind` assigns the root directly instead of
   * searching for a child.
   */
  @NonNull
  public final View mobileHomeRoot;

  @Nullable
  public final LinearLayout mobileHomeSidebar;

  @Nullable
  public final TextView txtAppVersionHome;

  /**
   * The four required text views are checked like the buttons, so they are never null in a
   * constructed binding.
   */
  @NonNull
  public final TextView txtHomeExpire;

  @NonNull
  public final TextView txtHomePlan;

  @NonNull
  public final TextView txtNotification;

  @NonNull
  public final TextView txtSyncStatus;

  private ActivityUltimateHomeBinding(@NonNull View rootView, @NonNull Button btnAtualizar,
      @NonNull Button btnConfig, @NonNull Button btnFavoritos, @NonNull Button btnFilmes,
      @NonNull Button btnGravacoes, @NonNull Button btnHot, @NonNull Button btnKids,
      @NonNull Button btnRadio, @NonNull Button btnSeries, @NonNull Button btnTrocarLista,
      @NonNull Button btnTv, @Nullable LinearLayout homeServerInfoBox,
      @Nullable ImageView imgHomeLogo, @Nullable ImageView imgMobileHomeBanner,
      @Nullable FrameLayout mobileBannerContainer, @Nullable LinearLayout mobileBannerFallback,
      @Nullable TextView mobileHighlight1, @Nullable TextView mobileHighlight2,
      @Nullable TextView mobileHighlight3, @Nullable TextView mobileHighlight4,
      @Nullable TextView mobileHighlight5, @Nullable LinearLayout mobileHighlightsRow,
      @Nullable TextView mobileHighlightsTitle, @Nullable LinearLayout mobileHomeMainContent,
      @NonNull View mobileHomeRoot, @Nullable LinearLayout mobileHomeSidebar,
      @Nullable TextView txtAppVersionHome, @NonNull TextView txtHomeExpire,
      @NonNull TextView txtHomePlan, @NonNull TextView txtNotification,
      @NonNull TextView txtSyncStatus) {
    this.rootView = rootView;
    this.btnAtualizar = btnAtualizar;
    this.btnConfig = btnConfig;
    this.btnFavoritos = btnFavoritos;
    this.btnFilmes = btnFilmes;
    this.btnGravacoes = btnGravacoes;
    this.btnHot = btnHot;
    this.btnKids = btnKids;
    this.btnRadio = btnRadio;
    this.btnSeries = btnSeries;
    this.btnTrocarLista = btnTrocarLista;
    this.btnTv = btnTv;
    this.homeServerInfoBox = homeServerInfoBox;
    this.imgHomeLogo = imgHomeLogo;
    this.imgMobileHomeBanner = imgMobileHomeBanner;
    this.mobileBannerContainer = mobileBannerContainer;
    this.mobileBannerFallback = mobileBannerFallback;
    this.mobileHighlight1 = mobileHighlight1;
    this.mobileHighlight2 = mobileHighlight2;
    this.mobileHighlight3 = mobileHighlight3;
    this.mobileHighlight4 = mobileHighlight4;
    this.mobileHighlight5 = mobileHighlight5;
    this.mobileHighlightsRow = mobileHighlightsRow;
    this.mobileHighlightsTitle = mobileHighlightsTitle;
    this.mobileHomeMainContent = mobileHomeMainContent;
    this.mobileHomeRoot = mobileHomeRoot;
    this.mobileHomeSidebar = mobileHomeSidebar;
    this.txtAppVersionHome = txtAppVersionHome;
    this.txtHomeExpire = txtHomeExpire;
    this.txtHomePlan = txtHomePlan;
    this.txtNotification = txtNotification;
    this.txtSyncStatus = txtSyncStatus;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the root of the whole bound tree, including for bindings created by `bind` on an
    // existing view.
    return rootView;
  }

  @NonNull
  public static ActivityUltimateHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the layout's root is inflated standalone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUltimateHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand below. This keeps a
    // single `bind` path for both cases. If `attachToParent` is true while `parent` is null,
    // `addView` throws.
    View root = inflater.inflate(R.layout.activity_ultimate_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Can throw `NullPointerException` if the inflated layout lacks a required view.
    return bind(root);
  }

  @NonNull
  public static ActivityUltimateHomeBinding bind(@NonNull View rootView) {
    // Views missing from some layout variants are optional and not checked for null.
    int id;
    // Labeled block used as an early exit. Each failed required lookup breaks out with `id` still
    // holding the id that failed. The success path returns from inside, so reaching the code after
    // the block always means a required view was missing.
    missingId: {
      // `id` is set before every lookup so that, after a break, it names exactly the view just
      // searched for.
      id = R.id.btnAtualizar;
      Button btnAtualizar = ViewBindings.findChildViewById(rootView, id);
      if (btnAtualizar == null) {
        break missingId;
      }

      id = R.id.btnConfig;
      Button btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btnFavoritos;
      Button btnFavoritos = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoritos == null) {
        break missingId;
      }

      id = R.id.btnFilmes;
      Button btnFilmes = ViewBindings.findChildViewById(rootView, id);
      if (btnFilmes == null) {
        break missingId;
      }

      id = R.id.btnGravacoes;
      Button btnGravacoes = ViewBindings.findChildViewById(rootView, id);
      if (btnGravacoes == null) {
        break missingId;
      }

      id = R.id.btnHot;
      Button btnHot = ViewBindings.findChildViewById(rootView, id);
      if (btnHot == null) {
        break missingId;
      }

      id = R.id.btnKids;
      Button btnKids = ViewBindings.findChildViewById(rootView, id);
      if (btnKids == null) {
        break missingId;
      }

      id = R.id.btnRadio;
      Button btnRadio = ViewBindings.findChildViewById(rootView, id);
      if (btnRadio == null) {
        break missingId;
      }

      id = R.id.btnSeries;
      Button btnSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeries == null) {
        break missingId;
      }

      id = R.id.btnTrocarLista;
      Button btnTrocarLista = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarLista == null) {
        break missingId;
      }

      id = R.id.btnTv;
      Button btnTv = ViewBindings.findChildViewById(rootView, id);
      if (btnTv == null) {
        break missingId;
      }

      // Optional lookups have no null check and no break. A missing optional view just leaves its
      // local null, and `id` is overwritten by the next lookup.
      id = R.id.homeServerInfoBox;
      LinearLayout homeServerInfoBox = ViewBindings.findChildViewById(rootView, id);

      id = R.id.imgHomeLogo;
      ImageView imgHomeLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.imgMobileHomeBanner;
      ImageView imgMobileHomeBanner = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileBannerContainer;
      FrameLayout mobileBannerContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileBannerFallback;
      LinearLayout mobileBannerFallback = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlight1;
      TextView mobileHighlight1 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlight2;
      TextView mobileHighlight2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlight3;
      TextView mobileHighlight3 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlight4;
      TextView mobileHighlight4 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlight5;
      TextView mobileHighlight5 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlightsRow;
      LinearLayout mobileHighlightsRow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHighlightsTitle;
      TextView mobileHighlightsTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mobileHomeMainContent;
      LinearLayout mobileHomeMainContent = ViewBindings.findChildViewById(rootView, id);

      // The root itself serves as `mobileHomeRoot`, so no search is made and this value can never
      // be null.
      View mobileHomeRoot = rootView;

      id = R.id.mobileHomeSidebar;
      LinearLayout mobileHomeSidebar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtAppVersionHome;
      TextView txtAppVersionHome = ViewBindings.findChildViewById(rootView, id);

      // Required checks resume after the optional block. For example, a layout with every button
      // but no `txtHomeExpire` still fails here, reporting `txtHomeExpire`.
      id = R.id.txtHomeExpire;
      TextView txtHomeExpire = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeExpire == null) {
        break missingId;
      }

      id = R.id.txtHomePlan;
      TextView txtHomePlan = ViewBindings.findChildViewById(rootView, id);
      if (txtHomePlan == null) {
        break missingId;
      }

      id = R.id.txtNotification;
      TextView txtNotification = ViewBindings.findChildViewById(rootView, id);
      if (txtNotification == null) {
        break missingId;
      }

      id = R.id.txtSyncStatus;
      TextView txtSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncStatus == null) {
        break missingId;
      }

      // Reached only when all fifteen required lookups succeeded; any of the optional locals may
      // still be null.
      return new ActivityUltimateHomeBinding(rootView, btnAtualizar, btnConfig, btnFavoritos,
          btnFilmes, btnGravacoes, btnHot, btnKids, btnRadio, btnSeries, btnTrocarLista, btnTv,
          homeServerInfoBox, imgHomeLogo, imgMobileHomeBanner, mobileBannerContainer,
          mobileBannerFallback, mobileHighlight1, mobileHighlight2, mobileHighlight3,
          mobileHighlight4, mobileHighlight5, mobileHighlightsRow, mobileHighlightsTitle,
          mobileHomeMainContent, mobileHomeRoot, mobileHomeSidebar, txtAppVersionHome, txtHomeExpire,
          txtHomePlan, txtNotification, txtSyncStatus);
    }
    // Converts the numeric id of the failing view into its full resource name. For example, a
    // missing `btnHot` produces a name ending in `id/btnHot`, which is far easier to trace than
    // the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing required view ends here, so callers get a single exception type with a readable
    // message rather than a later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

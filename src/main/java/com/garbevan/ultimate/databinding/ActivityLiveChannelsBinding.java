/*
 * Holds typed references to the views of the activity_live_channels layout. The FrameLayout root
 * contains buttons, list and grid views, a search field, nested panels, a ViewStub and several
 * text views. The inflate methods build the hierarchy and pass its root to bind, and bind can also
 * be called on an existing root. bind looks up all twenty-one child IDs in alphabetical order of
 * field name and returns an instance only if every one resolves. Otherwise it throws naming the
 * first absent ID, so a layout edit that drops or renames any of these IDs breaks every caller at
 * bind time.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityLiveChannelsBinding implements ViewBinding {
  /**
   * Returned by getRoot(); the caller places it, and it is not attached here unless attachToParent
   * was true.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBackFullscreen;

  @NonNull
  public final Button btnLiveCast;

  @NonNull
  public final Button btnLivePip;

  @NonNull
  public final Button btnRecord;

  /**
   * Found even when nested inside another panel, because the child search walks the whole subtree
   * below the root, not just its direct children.
   */
  @NonNull
  public final LinearLayout categoryPanel;

  @NonNull
  public final LinearLayout channelPanel;

  @NonNull
  public final EditText editChannelSearch;

  @NonNull
  public final LinearLayout epgPanel;

  @NonNull
  public final GridView gridChannelCards;

  @NonNull
  public final ListView listCategories;

  @NonNull
  public final ListView listChannels;

  @NonNull
  public final LinearLayout liveMainContent;

  @NonNull
  public final FrameLayout playerFrame;

  @NonNull
  public final LinearLayout playerPanel;

  /**
   * The stub is bound before any inflation. Once ViewStub.inflate() runs, the stub leaves the
   * hierarchy, so this field then refers to a detached view, and calling bind again on the same
   * root fails at this ID.
   */
  @NonNull
  public final ViewStub playerViewStub;

  @NonNull
  public final TextView txtActiveChannel;

  @NonNull
  public final TextView txtLiveCategoriesTitle;

  @NonNull
  public final TextView txtNext;

  @NonNull
  public final TextView txtNow;

  @NonNull
  public final TextView txtSynopsis;

  @NonNull
  public final TextView txtTitle;

  private ActivityLiveChannelsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBackFullscreen, @NonNull Button btnLiveCast,
      @NonNull Button btnLivePip, @NonNull Button btnRecord,
      @NonNull LinearLayout categoryPanel, @NonNull LinearLayout channelPanel,
      @NonNull EditText editChannelSearch, @NonNull LinearLayout epgPanel,
      @NonNull GridView gridChannelCards, @NonNull ListView listCategories,
      @NonNull ListView listChannels, @NonNull LinearLayout liveMainContent,
      @NonNull FrameLayout playerFrame, @NonNull LinearLayout playerPanel,
      @NonNull ViewStub playerViewStub, @NonNull TextView txtActiveChannel,
      @NonNull TextView txtLiveCategoriesTitle, @NonNull TextView txtNext,
      @NonNull TextView txtNow, @NonNull TextView txtSynopsis, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnBackFullscreen = btnBackFullscreen;
    this.btnLiveCast = btnLiveCast;
    this.btnLivePip = btnLivePip;
    this.btnRecord = btnRecord;
    this.categoryPanel = categoryPanel;
    this.channelPanel = channelPanel;
    this.editChannelSearch = editChannelSearch;
    this.epgPanel = epgPanel;
    this.gridChannelCards = gridChannelCards;
    this.listCategories = listCategories;
    this.listChannels = listChannels;
    this.liveMainContent = liveMainContent;
    this.playerFrame = playerFrame;
    this.playerPanel = playerPanel;
    this.playerViewStub = playerViewStub;
    this.txtActiveChannel = txtActiveChannel;
    this.txtLiveCategoriesTitle = txtLiveCategoriesTitle;
    this.txtNext = txtNext;
    this.txtNow = txtNow;
    this.txtSynopsis = txtSynopsis;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root has no container layout
    // params until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here so that attachment happens only through the addView call below.
    // The parent still supplies layout params during inflation. A true attachToParent with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_live_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveChannelsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each block records its ID in id before searching, so id always names the view currently
    // being resolved. For example, if all views up to playerPanel resolve but playerViewStub is
    // missing, the break leaves id equal to R.id.playerViewStub. txtActiveChannel through txtTitle
    // are then never searched, and the exception reports only that one ID even if others are also
    // absent.
    missingId: {
      id = R.id.btnBackFullscreen;
      ImageButton btnBackFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnBackFullscreen == null) {
        break missingId;
      }

      id = R.id.btnLiveCast;
      Button btnLiveCast = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveCast == null) {
        break missingId;
      }

      id = R.id.btnLivePip;
      Button btnLivePip = ViewBindings.findChildViewById(rootView, id);
      if (btnLivePip == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.categoryPanel;
      LinearLayout categoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (categoryPanel == null) {
        break missingId;
      }

      id = R.id.channelPanel;
      LinearLayout channelPanel = ViewBindings.findChildViewById(rootView, id);
      if (channelPanel == null) {
        break missingId;
      }

      id = R.id.editChannelSearch;
      EditText editChannelSearch = ViewBindings.findChildViewById(rootView, id);
      if (editChannelSearch == null) {
        break missingId;
      }

      id = R.id.epgPanel;
      LinearLayout epgPanel = ViewBindings.findChildViewById(rootView, id);
      if (epgPanel == null) {
        break missingId;
      }

      id = R.id.gridChannelCards;
      GridView gridChannelCards = ViewBindings.findChildViewById(rootView, id);
      if (gridChannelCards == null) {
        break missingId;
      }

      id = R.id.listCategories;
      ListView listCategories = ViewBindings.findChildViewById(rootView, id);
      if (listCategories == null) {
        break missingId;
      }

      id = R.id.listChannels;
      ListView listChannels = ViewBindings.findChildViewById(rootView, id);
      if (listChannels == null) {
        break missingId;
      }

      id = R.id.liveMainContent;
      LinearLayout liveMainContent = ViewBindings.findChildViewById(rootView, id);
      if (liveMainContent == null) {
        break missingId;
      }

      id = R.id.playerFrame;
      FrameLayout playerFrame = ViewBindings.findChildViewById(rootView, id);
      if (playerFrame == null) {
        break missingId;
      }

      id = R.id.playerPanel;
      LinearLayout playerPanel = ViewBindings.findChildViewById(rootView, id);
      if (playerPanel == null) {
        break missingId;
      }

      // This lookup succeeds only while the stub is still in the hierarchy, meaning before it has
      // been inflated.
      id = R.id.playerViewStub;
      ViewStub playerViewStub = ViewBindings.findChildViewById(rootView, id);
      if (playerViewStub == null) {
        break missingId;
      }

      id = R.id.txtActiveChannel;
      TextView txtActiveChannel = ViewBindings.findChildViewById(rootView, id);
      if (txtActiveChannel == null) {
        break missingId;
      }

      id = R.id.txtLiveCategoriesTitle;
      TextView txtLiveCategoriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLiveCategoriesTitle == null) {
        break missingId;
      }

      id = R.id.txtNext;
      TextView txtNext = ViewBindings.findChildViewById(rootView, id);
      if (txtNext == null) {
        break missingId;
      }

      id = R.id.txtNow;
      TextView txtNow = ViewBindings.findChildViewById(rootView, id);
      if (txtNow == null) {
        break missingId;
      }

      id = R.id.txtSynopsis;
      TextView txtSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (txtSynopsis == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; another root type throws
      // ClassCastException here after all lookups have already succeeded.
      return new ActivityLiveChannelsBinding((FrameLayout) rootView, btnBackFullscreen, btnLiveCast,
          btnLivePip, btnRecord, categoryPanel, channelPanel, editChannelSearch, epgPanel,
          gridChannelCards, listCategories, listChannels, liveMainContent, playerFrame, playerPanel,
          playerViewStub, txtActiveChannel, txtLiveCategoriesTitle, txtNext, txtNow, txtSynopsis,
          txtTitle);
    }
    // Reached only through a break with id set to the missing view; the resource name replaces the
    // raw integer in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

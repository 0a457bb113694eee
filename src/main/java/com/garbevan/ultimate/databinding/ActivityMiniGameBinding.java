/*
 * Binds the mini-game screen layout, inflated from R.layout.activity_mini_game. bind resolves
 * nineteen required views by id, including the game board, the instruction and result panels, and
 * their buttons and texts. It takes one more reference, miniGameRoot, straight from the root view.
 * The resolved views go into a single immutable holder whose public fields callers use instead of
 * searching the tree again. Binding either yields every view or fails on the first missing one
 * with a NullPointerException that carries its resource name.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;
import com.garbevan.ultimate.games.GameBoardView;

public final class ActivityMiniGameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnBackToGames;

  @NonNull
  public final Button btnGameSound;

  @NonNull
  public final Button btnLevelEasy;

  @NonNull
  public final Button btnLevelHard;

  @NonNull
  public final Button btnLevelMedium;

  @NonNull
  public final Button btnPlayAgain;

  @NonNull
  public final Button btnStartGame;

  @NonNull
  public final GameBoardView gameBoard;

  @NonNull
  public final LinearLayout instructionsPanel;

  @NonNull
  public final FrameLayout miniGameRoot;

  @NonNull
  public final LinearLayout resultPanel;

  @NonNull
  public final TextView txtCurrentRecord;

  @NonNull
  public final TextView txtFinalRecord;

  @NonNull
  public final TextView txtFinalScore;

  @NonNull
  public final TextView txtGameProgress;

  @NonNull
  public final TextView txtGameScore;

  @NonNull
  public final TextView txtGameTitle;

  @NonNull
  public final TextView txtInstructionTitle;

  @NonNull
  public final TextView txtInstructions;

  @NonNull
  public final TextView txtResultTitle;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument against null.
   */
  private ActivityMiniGameBinding(@NonNull FrameLayout rootView, @NonNull Button btnBackToGames,
      @NonNull Button btnGameSound, @NonNull Button btnLevelEasy, @NonNull Button btnLevelHard,
      @NonNull Button btnLevelMedium, @NonNull Button btnPlayAgain, @NonNull Button btnStartGame,
      @NonNull GameBoardView gameBoard, @NonNull LinearLayout instructionsPanel,
      @NonNull FrameLayout miniGameRoot, @NonNull LinearLayout resultPanel,
      @NonNull TextView txtCurrentRecord, @NonNull TextView txtFinalRecord,
      @NonNull TextView txtFinalScore, @NonNull TextView txtGameProgress,
      @NonNull TextView txtGameScore, @NonNull TextView txtGameTitle,
      @NonNull TextView txtInstructionTitle, @NonNull TextView txtInstructions,
      @NonNull TextView txtResultTitle) {
    this.rootView = rootView;
    this.btnBackToGames = btnBackToGames;
    this.btnGameSound = btnGameSound;
    this.btnLevelEasy = btnLevelEasy;
    this.btnLevelHard = btnLevelHard;
    this.btnLevelMedium = btnLevelMedium;
    this.btnPlayAgain = btnPlayAgain;
    this.btnStartGame = btnStartGame;
    this.gameBoard = gameBoard;
    this.instructionsPanel = instructionsPanel;
    this.miniGameRoot = miniGameRoot;
    this.resultPanel = resultPanel;
    this.txtCurrentRecord = txtCurrentRecord;
    this.txtFinalRecord = txtFinalRecord;
    this.txtFinalScore = txtFinalScore;
    this.txtGameProgress = txtGameProgress;
    this.txtGameScore = txtGameScore;
    this.txtGameTitle = txtGameTitle;
    this.txtInstructionTitle = txtInstructionTitle;
    this.txtInstructions = txtInstructions;
    this.txtResultTitle = txtResultTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiniGameBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout parameters; the caller must add getRoot() to the
    // screen, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiniGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the layout root as the returned view passed to
    // bind, while a non-null parent still shapes its layout parameters.
    View root = inflater.inflate(R.layout.activity_mini_game, parent, false);
    if (attachToParent) {
      // Only valid with a non-null parent; if attachToParent is true and parent is null, this
      // throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiniGameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each lookup overwrites id before it runs, so at a break id names exactly the view that
    // failed. If btnGameSound and txtResultTitle were both absent, the second check would break
    // and report btnGameSound, and nothing after it would be searched.
    missingId: {
      id = R.id.btnBackToGames;
      // findChildViewById is generic, so a view found under this id but of another class fails
      // with ClassCastException at the assignment rather than returning null.
      Button btnBackToGames = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToGames == null) {
        break missingId;
      }

      id = R.id.btnGameSound;
      Button btnGameSound = ViewBindings.findChildViewById(rootView, id);
      if (btnGameSound == null) {
        break missingId;
      }

      id = R.id.btnLevelEasy;
      Button btnLevelEasy = ViewBindings.findChildViewById(rootView, id);
      if (btnLevelEasy == null) {
        break missingId;
      }

      id = R.id.btnLevelHard;
      Button btnLevelHard = ViewBindings.findChildViewById(rootView, id);
      if (btnLevelHard == null) {
        break missingId;
      }

      id = R.id.btnLevelMedium;
      Button btnLevelMedium = ViewBindings.findChildViewById(rootView, id);
      if (btnLevelMedium == null) {
        break missingId;
      }

      id = R.id.btnPlayAgain;
      Button btnPlayAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAgain == null) {
        break missingId;
      }

      id = R.id.btnStartGame;
      Button btnStartGame = ViewBindings.findChildViewById(rootView, id);
      if (btnStartGame == null) {
        break missingId;
      }

      id = R.id.gameBoard;
      // gameBoard must be declared in the layout as GameBoardView at this id; a plain View there
      // would make the assignment throw ClassCastException.
      GameBoardView gameBoard = ViewBindings.findChildViewById(rootView, id);
      if (gameBoard == null) {
        break missingId;
      }

      id = R.id.instructionsPanel;
      LinearLayout instructionsPanel = ViewBindings.findChildViewById(rootView, id);
      if (instructionsPanel == null) {
        break missingId;
      }

      // The root is taken directly instead of searched for, because the lookup helper examines
      // only descendants and would not find the root's own id. This cast, like the one in the
      // return below, needs the layout root to be a FrameLayout.
      FrameLayout miniGameRoot = (FrameLayout) rootView;

      id = R.id.resultPanel;
      LinearLayout resultPanel = ViewBindings.findChildViewById(rootView, id);
      if (resultPanel == null) {
        break missingId;
      }

      id = R.id.txtCurrentRecord;
      TextView txtCurrentRecord = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentRecord == null) {
        break missingId;
      }

      id = R.id.txtFinalRecord;
      TextView txtFinalRecord = ViewBindings.findChildViewById(rootView, id);
      if (txtFinalRecord == null) {
        break missingId;
      }

      id = R.id.txtFinalScore;
      TextView txtFinalScore = ViewBindings.findChildViewById(rootView, id);
      if (txtFinalScore == null) {
        break missingId;
      }

      id = R.id.txtGameProgress;
      TextView txtGameProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtGameProgress == null) {
        break missingId;
      }

      id = R.id.txtGameScore;
      TextView txtGameScore = ViewBindings.findChildViewById(rootView, id);
      if (txtGameScore == null) {
        break missingId;
      }

      id = R.id.txtGameTitle;
      TextView txtGameTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGameTitle == null) {
        break missingId;
      }

      id = R.id.txtInstructionTitle;
      TextView txtInstructionTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtInstructionTitle == null) {
        break missingId;
      }

      id = R.id.txtInstructions;
      TextView txtInstructions = ViewBindings.findChildViewById(rootView, id);
      if (txtInstructions == null) {
        break missingId;
      }

      id = R.id.txtResultTitle;
      TextView txtResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtResultTitle == null) {
        break missingId;
      }

      // Reached only after all nineteen searched views were found non-null, so every @NonNull
      // field is set to a real view.
      return new ActivityMiniGameBinding((FrameLayout) rootView, btnBackToGames, btnGameSound,
          btnLevelEasy, btnLevelHard, btnLevelMedium, btnPlayAgain, btnStartGame, gameBoard,
          instructionsPanel, miniGameRoot, resultPanel, txtCurrentRecord, txtFinalRecord,
          txtFinalScore, txtGameProgress, txtGameScore, txtGameTitle, txtInstructionTitle,
          txtInstructions, txtResultTitle);
    }
    // getResourceName gives the readable package:type/entry form of the failing id, so the message
    // names the missing view instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Collects the views of the layout_game_settings layout into one object whose public final fields
 * give typed access to each view the layout declares with an id. A caller can inflate the layout
 * through either inflate method, and both end in bind, or pass an already inflated root to bind
 * directly. bind looks each id up below the root in a fixed order, and the private constructor
 * only stores what it found, so an instance exists only when every lookup succeeded. If any view
 * is absent, no instance is made and bind throws a NullPointerException naming the first missing
 * id. No field changes after construction, so a binding stays tied to the one hierarchy it was
 * built from.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.view.SliderButton;

/**
 * Implements ViewBinding so callers can reach the root generically through getRoot. The class is
 * final and its constructor private, so bind is the only place instances come from, and the null
 * checks there guarantee that each field below holds a view.
 */
public final class LayoutGameSettingsBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, kept private and handed out by getRoot. bind casts the passed
   * view to RelativeLayout before storing it, so a root of another class fails there with
   * ClassCastException, not here.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like every public field below, this is a direct reference into the hierarchy under rootView,
   * found by id in bind and never reassigned. The fields, the constructor parameters and the
   * lookups in bind run in the same order. That matters because the constructor takes every view
   * by position, and two same-typed arguments swapped in the call would still compile but put the
   * wrong view in a field.
   */
  @NonNull
  public final LinearLayout adBannerGameSettings;

  @NonNull
  public final Button btn2PlayersHost;

  @NonNull
  public final Button btn3PlayersHost;

  @NonNull
  public final Button btn4PlayersHost;

  /**
   * Several controls named as buttons are declared as ImageView rather than Button: this one,
   * btnExit, btnLeaderboard, btnPlay and btnStats. Callers get only ImageView methods on them, and
   * if the layout changes one of these views to another class, the field type here must change
   * with it.
   */
  @NonNull
  public final ImageView btnAchievements;

  @NonNull
  public final Button btnDownload;

  @NonNull
  public final ImageView btnExit;

  /**
   * The help buttons run from here through btnHelpThrowAfMagicNo3Times, and most share a name stem
   * with a setting control further down. This class links none of them, so any pairing between a
   * help button and its setting has to be made by the code that uses the binding.
   */
  @NonNull
  public final Button btnHelpAndIntel;

  @NonNull
  public final Button btnHelpAskCuttingCoin;

  @NonNull
  public final Button btnHelpAutoCoinChosen;

  @NonNull
  public final Button btnHelpBarrier;

  @NonNull
  public final Button btnHelpBoardType;

  @NonNull
  public final Button btnHelpColorDice;

  @NonNull
  public final Button btnHelpDiceDynamics;

  @NonNull
  public final Button btnHelpDiceType;

  @NonNull
  public final Button btnHelpEnterHouse;

  @NonNull
  public final Button btnHelpStarCells;

  @NonNull
  public final Button btnHelpThrowAfMagicNo;

  @NonNull
  public final Button btnHelpThrowAfMagicNo3Times;

  @NonNull
  public final ImageView btnLeaderboard;

  /**
   * The six btnMagic fields are ordered alphabetically by word, not by number, so Five comes
   * before One. Code that wants them as a numbered sequence must map each field to its position
   * explicitly rather than rely on declaration order.
   */
  @NonNull
  public final Button btnMagicFive;

  @NonNull
  public final Button btnMagicFour;

  @NonNull
  public final Button btnMagicOne;

  @NonNull
  public final Button btnMagicSix;

  @NonNull
  public final Button btnMagicThree;

  @NonNull
  public final Button btnMagicTwo;

  @NonNull
  public final Button btnMailUs;

  @NonNull
  public final ImageView btnPlay;

  /**
   * Player buttons come in two name sets, by number (One to Four) and by color (Blue, Green, Red,
   * Yellow), interleaved here by alphabetical order. All are plain Button fields, and nothing in
   * this class ties a number to a color.
   */
  @NonNull
  public final Button btnPlayerBlue;

  @NonNull
  public final Button btnPlayerFour;

  @NonNull
  public final Button btnPlayerGreen;

  @NonNull
  public final Button btnPlayerOne;

  @NonNull
  public final Button btnPlayerRed;

  @NonNull
  public final Button btnPlayerThree;

  @NonNull
  public final Button btnPlayerTwo;

  @NonNull
  public final Button btnPlayerYellow;

  @NonNull
  public final Button btnPlayersJoin;

  @NonNull
  public final Button btnRateUs;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final ImageView btnStats;

  /**
   * groupMagic and the layout fields after it are containers. Holding them lets a caller show,
   * hide or rearrange a whole block of controls at once instead of touching each child.
   */
  @NonNull
  public final LinearLayout groupMagic;

  @NonNull
  public final LinearLayout layoutBTMatches;

  @NonNull
  public final LinearLayout layoutMatches;

  @NonNull
  public final LinearLayout layoutPlayers1;

  @NonNull
  public final LinearLayout layoutPlayers2;

  @NonNull
  public final LinearLayout layoutPlayersOrder;

  /**
   * The radio buttons are held apart from the RadioGroup fields further down, and this class
   * records no membership between them. Which group a button belongs to comes only from the
   * layout. A group's getCheckedRadioButtonId returns a view id that can be compared with these
   * buttons' getId values.
   */
  @NonNull
  public final AppCompatRadioButton radioBtnAndIntelExpert;

  @NonNull
  public final AppCompatRadioButton radioBtnAndIntelStrategic;

  @NonNull
  public final AppCompatRadioButton radioBtnAndIntelTrained;

  @NonNull
  public final AppCompatRadioButton radioBtnBoardPaper;

  @NonNull
  public final AppCompatRadioButton radioBtnBoardWhite;

  @NonNull
  public final AppCompatRadioButton radioBtnBoardWood;

  @NonNull
  public final AppCompatRadioButton radioBtnDynamicDice;

  @NonNull
  public final AppCompatRadioButton radioBtnFling;

  @NonNull
  public final AppCompatRadioButton radioBtnRealDice;

  @NonNull
  public final AppCompatRadioButton radioBtnStandardDice;

  @NonNull
  public final AppCompatRadioButton radioBtnTouch;

  @NonNull
  public final AppCompatRadioButton radioBtnVirtualDice;

  /**
   * These RadioGroup fields hold the containers themselves. Listening or checking through a group
   * keeps its one-checked-at-a-time rule, while setting a button directly relies on the button
   * being a direct child of its group.
   */
  @NonNull
  public final RadioGroup radioGrpAndIntel;

  @NonNull
  public final RadioGroup radioGrpBoardType;

  @NonNull
  public final RadioGroup radioGrpDiceDynamics;

  @NonNull
  public final RadioGroup radioGrpDiceRollType;

  @NonNull
  public final RadioGroup radioGrpDiceType;

  /**
   * Held as the platform SeekBar. txtCoinSpeed further down is a separate TextView, and this class
   * keeps nothing in sync between the two.
   */
  @NonNull
  public final SeekBar seekBarCoinSpeed;

  @NonNull
  public final ScrollView settingsScroll;

  /**
   * SliderButton is the project's own view class from its view package. bind treats these like any
   * other view, so the layout must declare these ids with a class assignable to SliderButton, or
   * the assignment in bind fails.
   */
  @NonNull
  public final SliderButton sliderAskCuttingCoin;

  @NonNull
  public final SliderButton sliderBarrier;

  @NonNull
  public final SliderButton sliderChooseAutoCoin;

  @NonNull
  public final SliderButton sliderColorDice;

  @NonNull
  public final SliderButton sliderEnterHouse;

  @NonNull
  public final SliderButton sliderSoundOn;

  @NonNull
  public final SliderButton sliderStarCells;

  @NonNull
  public final SliderButton sliderThrowAfMagicNo;

  @NonNull
  public final SliderButton sliderThrowAfMagicNo3Times;

  /**
   * The numbered text views follow string order, so textView10 to textView17 sit between textView1
   * and textView2. The same order holds in the constructor and in bind, where it decides which
   * missing id is reported first.
   */
  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  /**
   * topPanel is a RelativeLayout found below the root. It is a different view from rootView even
   * though both share a class, so the two must not be confused when calling getRoot.
   */
  @NonNull
  public final RelativeLayout topPanel;

  /**
   * The txt fields are separate TextView references, so text set on them is independent of the
   * numbered text views above.
   */
  @NonNull
  public final TextView txtCoinSpeed;

  @NonNull
  public final TextView txtTitleMagicNo;

  @NonNull
  public final TextView txtTitlePlayerOrder;

  @NonNull
  public final TextView txtTitlePlayers;

  /**
   * Takes every view by position and only stores it. It checks nothing itself and relies on bind
   * having rejected any null first, which is why it is private and bind is the only caller.
   */
  private LayoutGameSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout adBannerGameSettings, @NonNull Button btn2PlayersHost,
      @NonNull Button btn3PlayersHost, @NonNull Button btn4PlayersHost,
      @NonNull ImageView btnAchievements, @NonNull Button btnDownload,
      @NonNull ImageView btnExit, @NonNull Button btnHelpAndIntel,
      @NonNull Button btnHelpAskCuttingCoin, @NonNull Button btnHelpAutoCoinChosen,
      @NonNull Button btnHelpBarrier, @NonNull Button btnHelpBoardType,
      @NonNull Button btnHelpColorDice, @NonNull Button btnHelpDiceDynamics,
      @NonNull Button btnHelpDiceType, @NonNull Button btnHelpEnterHouse,
      @NonNull Button btnHelpStarCells, @NonNull Button btnHelpThrowAfMagicNo,
      @NonNull Button btnHelpThrowAfMagicNo3Times, @NonNull ImageView btnLeaderboard,
      @NonNull Button btnMagicFive, @NonNull Button btnMagicFour, @NonNull Button btnMagicOne,
      @NonNull Button btnMagicSix, @NonNull Button btnMagicThree, @NonNull Button btnMagicTwo,
      @NonNull Button btnMailUs, @NonNull ImageView btnPlay, @NonNull Button btnPlayerBlue,
      @NonNull Button btnPlayerFour, @NonNull Button btnPlayerGreen, @NonNull Button btnPlayerOne,
      @NonNull Button btnPlayerRed, @NonNull Button btnPlayerThree, @NonNull Button btnPlayerTwo,
      @NonNull Button btnPlayerYellow, @NonNull Button btnPlayersJoin, @NonNull Button btnRateUs,
      @NonNull Button btnReset, @NonNull ImageView btnStats, @NonNull LinearLayout groupMagic,
      @NonNull LinearLayout layoutBTMatches, @NonNull LinearLayout layoutMatches,
      @NonNull LinearLayout layoutPlayers1, @NonNull LinearLayout layoutPlayers2,
      @NonNull LinearLayout layoutPlayersOrder, @NonNull AppCompatRadioButton radioBtnAndIntelExpert,
      @NonNull AppCompatRadioButton radioBtnAndIntelStrategic,
      @NonNull AppCompatRadioButton radioBtnAndIntelTrained,
      @NonNull AppCompatRadioButton radioBtnBoardPaper,
      @NonNull AppCompatRadioButton radioBtnBoardWhite,
      @NonNull AppCompatRadioButton radioBtnBoardWood,
      @NonNull AppCompatRadioButton radioBtnDynamicDice,
      @NonNull AppCompatRadioButton radioBtnFling,
      @NonNull AppCompatRadioButton radioBtnRealDice,
      @NonNull AppCompatRadioButton radioBtnStandardDice,
      @NonNull AppCompatRadioButton radioBtnTouch,
      @NonNull AppCompatRadioButton radioBtnVirtualDice, @NonNull RadioGroup radioGrpAndIntel,
      @NonNull RadioGroup radioGrpBoardType, @NonNull RadioGroup radioGrpDiceDynamics,
      @NonNull RadioGroup radioGrpDiceRollType, @NonNull RadioGroup radioGrpDiceType,
      @NonNull SeekBar seekBarCoinSpeed, @NonNull ScrollView settingsScroll,
      @NonNull SliderButton sliderAskCuttingCoin, @NonNull SliderButton sliderBarrier,
      @NonNull SliderButton sliderChooseAutoCoin, @NonNull SliderButton sliderColorDice,
      @NonNull SliderButton sliderEnterHouse, @NonNull SliderButton sliderSoundOn,
      @NonNull SliderButton sliderStarCells, @NonNull SliderButton sliderThrowAfMagicNo,
      @NonNull SliderButton sliderThrowAfMagicNo3Times, @NonNull TextView textView1,
      @NonNull TextView textView10, @NonNull TextView textView11, @NonNull TextView textView12,
      @NonNull TextView textView13, @NonNull TextView textView14, @NonNull TextView textView15,
      @NonNull TextView textView16, @NonNull TextView textView17, @NonNull TextView textView2,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull TextView textView5,
      @NonNull TextView textView6, @NonNull TextView textView7, @NonNull TextView textView8,
      @NonNull TextView textView9, @NonNull RelativeLayout topPanel,
      @NonNull TextView txtCoinSpeed, @NonNull TextView txtTitleMagicNo,
      @NonNull TextView txtTitlePlayerOrder, @NonNull TextView txtTitlePlayers) {
    // The assignments follow parameter order one to one. Adding a view means adding a field, a
    // constructor parameter, an assignment here, a lookup in bind and an argument in bind's return
    // call, all kept in the same order.
    this.rootView = rootView;
    this.adBannerGameSettings = adBannerGameSettings;
    this.btn2PlayersHost = btn2PlayersHost;
    this.btn3PlayersHost = btn3PlayersHost;
    this.btn4PlayersHost = btn4PlayersHost;
    this.btnAchievements = btnAchievements;
    this.btnDownload = btnDownload;
    this.btnExit = btnExit;
    this.btnHelpAndIntel = btnHelpAndIntel;
    this.btnHelpAskCuttingCoin = btnHelpAskCuttingCoin;
    this.btnHelpAutoCoinChosen = btnHelpAutoCoinChosen;
    this.btnHelpBarrier = btnHelpBarrier;
    this.btnHelpBoardType = btnHelpBoardType;
    this.btnHelpColorDice = btnHelpColorDice;
    this.btnHelpDiceDynamics = btnHelpDiceDynamics;
    this.btnHelpDiceType = btnHelpDiceType;
    this.btnHelpEnterHouse = btnHelpEnterHouse;
    this.btnHelpStarCells = btnHelpStarCells;
    this.btnHelpThrowAfMagicNo = btnHelpThrowAfMagicNo;
    this.btnHelpThrowAfMagicNo3Times = btnHelpThrowAfMagicNo3Times;
    this.btnLeaderboard = btnLeaderboard;
    this.btnMagicFive = btnMagicFive;
    this.btnMagicFour = btnMagicFour;
    this.btnMagicOne = btnMagicOne;
    this.btnMagicSix = btnMagicSix;
    this.btnMagicThree = btnMagicThree;
    this.btnMagicTwo = btnMagicTwo;
    this.btnMailUs = btnMailUs;
    this.btnPlay = btnPlay;
    this.btnPlayerBlue = btnPlayerBlue;
    this.btnPlayerFour = btnPlayerFour;
    this.btnPlayerGreen = btnPlayerGreen;
    this.btnPlayerOne = btnPlayerOne;
    this.btnPlayerRed = btnPlayerRed;
    this.btnPlayerThree = btnPlayerThree;
    this.btnPlayerTwo = btnPlayerTwo;
    this.btnPlayerYellow = btnPlayerYellow;
    this.btnPlayersJoin = btnPlayersJoin;
    this.btnRateUs = btnRateUs;
    this.btnReset = btnReset;
    this.btnStats = btnStats;
    this.groupMagic = groupMagic;
    this.layoutBTMatches = layoutBTMatches;
    this.layoutMatches = layoutMatches;
    this.layoutPlayers1 = layoutPlayers1;
    this.layoutPlayers2 = layoutPlayers2;
    this.layoutPlayersOrder = layoutPlayersOrder;
    this.radioBtnAndIntelExpert = radioBtnAndIntelExpert;
    this.radioBtnAndIntelStrategic = radioBtnAndIntelStrategic;
    this.radioBtnAndIntelTrained = radioBtnAndIntelTrained;
    this.radioBtnBoardPaper = radioBtnBoardPaper;
    this.radioBtnBoardWhite = radioBtnBoardWhite;
    this.radioBtnBoardWood = radioBtnBoardWood;
    this.radioBtnDynamicDice = radioBtnDynamicDice;
    this.radioBtnFling = radioBtnFling;
    this.radioBtnRealDice = radioBtnRealDice;
    this.radioBtnStandardDice = radioBtnStandardDice;
    this.radioBtnTouch = radioBtnTouch;
    this.radioBtnVirtualDice = radioBtnVirtualDice;
    this.radioGrpAndIntel = radioGrpAndIntel;
    this.radioGrpBoardType = radioGrpBoardType;
    this.radioGrpDiceDynamics = radioGrpDiceDynamics;
    this.radioGrpDiceRollType = radioGrpDiceRollType;
    this.radioGrpDiceType = radioGrpDiceType;
    this.seekBarCoinSpeed = seekBarCoinSpeed;
    this.settingsScroll = settingsScroll;
    this.sliderAskCuttingCoin = sliderAskCuttingCoin;
    this.sliderBarrier = sliderBarrier;
    this.sliderChooseAutoCoin = sliderChooseAutoCoin;
    this.sliderColorDice = sliderColorDice;
    this.sliderEnterHouse = sliderEnterHouse;
    this.sliderSoundOn = sliderSoundOn;
    this.sliderStarCells = sliderStarCells;
    this.sliderThrowAfMagicNo = sliderThrowAfMagicNo;
    this.sliderThrowAfMagicNo3Times = sliderThrowAfMagicNo3Times;
    this.textView1 = textView1;
    this.textView10 = textView10;
    this.textView11 = textView11;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView15 = textView15;
    this.textView16 = textView16;
    this.textView17 = textView17;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
    this.topPanel = topPanel;
    this.txtCoinSpeed = txtCoinSpeed;
    this.txtTitleMagicNo = txtTitleMagicNo;
    this.txtTitlePlayerOrder = txtTitlePlayerOrder;
    this.txtTitlePlayers = txtTitlePlayers;
  }

  /**
   * Returns the same RelativeLayout on every call. The covariant return type lets callers use
   * RelativeLayout methods on it without a cast, while code written against ViewBinding still sees
   * a View.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached hierarchy. With no parent, the inflater has nothing to build layout
   * parameters from, so attributes set on the layout's root element for its own size and margins
   * are not applied. The caller must attach getRoot itself.
   */
  @NonNull
  public static LayoutGameSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The main entry point for inflating. parent may be null only when attachToParent is false;
   * otherwise the view is added to parent before binding.
   */
  @NonNull
  public static LayoutGameSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot set to false lets the inflater build the root's
    // LayoutParams from parent while leaving the add to the step below. So root is always the
    // layout's own root view, never the parent, and bind receives the right view either way.
    View root = inflater.inflate(R.layout.layout_game_settings, parent, false);
    // attachToParent true needs a non-null parent. With a null parent, addView would throw
    // NullPointerException after the inflation has already happened.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional add, so the views already sit in parent when the binding is
    // returned. If an id is missing, bind still throws, and the root may already be attached to
    // parent at that point.
    return bind(root);
  }

  /**
   * Works on any hierarchy built from this layout, whether inflated here or elsewhere. rootView
   * must be a RelativeLayout for the cast in the final call to succeed, and every id below must
   * exist under it.
   */
  @NonNull
  public static LayoutGameSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block acts as the single exit for failure: any null lookup breaks out, skips the
    // return, and falls through to the error code after the block. The label shares its name with
    // the String declared after the block, which Java allows because labels have their own
    // namespace.
    missingId: {
      // The lookups stop at the first null, so later ids are never searched once one is missing.
      // On a break, id still holds the value that failed.
      id = R.id.ad_banner_game_settings;
      // findChildViewById is generic, so the variable's type sets the expected class. If a view
      // with this id has a different, incompatible class, the cast implied by the assignment
      // throws ClassCastException here instead of yielding null.
      LinearLayout adBannerGameSettings = ViewBindings.findChildViewById(rootView, id);
      if (adBannerGameSettings == null) {
        break missingId;
      }

      id = R.id.btn_2_players_host;
      Button btn2PlayersHost = ViewBindings.findChildViewById(rootView, id);
      if (btn2PlayersHost == null) {
        break missingId;
      }

      id = R.id.btn_3_players_host;
      Button btn3PlayersHost = ViewBindings.findChildViewById(rootView, id);
      if (btn3PlayersHost == null) {
        break missingId;
      }

      id = R.id.btn_4_players_host;
      Button btn4PlayersHost = ViewBindings.findChildViewById(rootView, id);
      if (btn4PlayersHost == null) {
        break missingId;
      }

      // An ImageView variable accepts any ImageView subclass the layout may declare for this id,
      // so a wider type here still binds, while an unrelated class would fail at the assignment.
      id = R.id.btn_achievements;
      ImageView btnAchievements = ViewBindings.findChildViewById(rootView, id);
      if (btnAchievements == null) {
        break missingId;
      }

      id = R.id.btn_download;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_exit;
      ImageView btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btn_help_and_intel;
      Button btnHelpAndIntel = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpAndIntel == null) {
        break missingId;
      }

      id = R.id.btn_help_ask_cutting_coin;
      Button btnHelpAskCuttingCoin = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpAskCuttingCoin == null) {
        break missingId;
      }

      id = R.id.btn_help_auto_coin_chosen;
      Button btnHelpAutoCoinChosen = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpAutoCoinChosen == null) {
        break missingId;
      }

      id = R.id.btn_help_barrier;
      Button btnHelpBarrier = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpBarrier == null) {
        break missingId;
      }

      id = R.id.btn_help_board_type;
      Button btnHelpBoardType = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpBoardType == null) {
        break missingId;
      }

      id = R.id.btn_help_color_dice;
      Button btnHelpColorDice = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpColorDice == null) {
        break missingId;
      }

      id = R.id.btn_help_dice_dynamics;
      Button btnHelpDiceDynamics = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpDiceDynamics == null) {
        break missingId;
      }

      id = R.id.btn_help_dice_type;
      Button btnHelpDiceType = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpDiceType == null) {
        break missingId;
      }

      id = R.id.btn_help_enter_house;
      Button btnHelpEnterHouse = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpEnterHouse == null) {
        break missingId;
      }

      id = R.id.btn_help_star_cells;
      Button btnHelpStarCells = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpStarCells == null) {
        break missingId;
      }

      id = R.id.btn_help_throw_af_magic_no;
      Button btnHelpThrowAfMagicNo = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpThrowAfMagicNo == null) {
        break missingId;
      }

      id = R.id.btn_help_throw_af_magic_no_3_times;
      Button btnHelpThrowAfMagicNo3Times = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpThrowAfMagicNo3Times == null) {
        break missingId;
      }

      // Each lookup searches the hierarchy under rootView on its own, so a view's position in the
      // tree does not affect whether it is found, only whether its id is present.
      id = R.id.btn_leaderboard;
      ImageView btnLeaderboard = ViewBindings.findChildViewById(rootView, id);
      if (btnLeaderboard == null) {
        break missingId;
      }

      id = R.id.btn_magic_five;
      Button btnMagicFive = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicFive == null) {
        break missingId;
      }

      id = R.id.btn_magic_four;
      Button btnMagicFour = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicFour == null) {
        break missingId;
      }

      id = R.id.btn_magic_one;
      Button btnMagicOne = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicOne == null) {
        break missingId;
      }

      id = R.id.btn_magic_six;
      Button btnMagicSix = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicSix == null) {
        break missingId;
      }

      id = R.id.btn_magic_three;
      Button btnMagicThree = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicThree == null) {
        break missingId;
      }

      id = R.id.btn_magic_two;
      Button btnMagicTwo = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicTwo == null) {
        break missingId;
      }

      id = R.id.btn_mail_us;
      Button btnMailUs = ViewBindings.findChildViewById(rootView, id);
      if (btnMailUs == null) {
        break missingId;
      }

      // btnPlay is looked up as ImageView, matching its field. If the layout declared it as a
      // Button, this assignment would fail, because Button is not an ImageView.
      id = R.id.btn_play;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_player_blue;
      Button btnPlayerBlue = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerBlue == null) {
        break missingId;
      }

      id = R.id.btn_player_four;
      Button btnPlayerFour = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerFour == null) {
        break missingId;
      }

      id = R.id.btn_player_green;
      Button btnPlayerGreen = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerGreen == null) {
        break missingId;
      }

      id = R.id.btn_player_one;
      Button btnPlayerOne = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerOne == null) {
        break missingId;
      }

      id = R.id.btn_player_red;
      Button btnPlayerRed = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerRed == null) {
        break missingId;
      }

      id = R.id.btn_player_three;
      Button btnPlayerThree = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerThree == null) {
        break missingId;
      }

      id = R.id.btn_player_two;
      Button btnPlayerTwo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerTwo == null) {
        break missingId;
      }

      id = R.id.btn_player_yellow;
      Button btnPlayerYellow = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerYellow == null) {
        break missingId;
      }

      id = R.id.btn_players_join;
      Button btnPlayersJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayersJoin == null) {
        break missingId;
      }

      id = R.id.btn_rate_us;
      Button btnRateUs = ViewBindings.findChildViewById(rootView, id);
      if (btnRateUs == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_stats;
      ImageView btnStats = ViewBindings.findChildViewById(rootView, id);
      if (btnStats == null) {
        break missingId;
      }

      id = R.id.group_magic;
      LinearLayout groupMagic = ViewBindings.findChildViewById(rootView, id);
      if (groupMagic == null) {
        break missingId;
      }

      // Containers are found by id like any other view. A null here means the id itself is absent,
      // not that the container has no children.
      id = R.id.layout_b_t_matches;
      LinearLayout layoutBTMatches = ViewBindings.findChildViewById(rootView, id);
      if (layoutBTMatches == null) {
        break missingId;
      }

      id = R.id.layout_matches;
      LinearLayout layoutMatches = ViewBindings.findChildViewById(rootView, id);
      if (layoutMatches == null) {
        break missingId;
      }

      id = R.id.layout_players_1;
      LinearLayout layoutPlayers1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayers1 == null) {
        break missingId;
      }

      id = R.id.layout_players_2;
      LinearLayout layoutPlayers2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayers2 == null) {
        break missingId;
      }

      id = R.id.layout_players_order;
      LinearLayout layoutPlayersOrder = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayersOrder == null) {
        break missingId;
      }

      // Radio buttons are found before their groups only because lookups follow name order. Since
      // each search is independent, the order changes which missing id is reported first, not what
      // is found.
      id = R.id.radio_btn_and_intel_expert;
      AppCompatRadioButton radioBtnAndIntelExpert = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnAndIntelExpert == null) {
        break missingId;
      }

      id = R.id.radio_btn_and_intel_strategic;
      AppCompatRadioButton radioBtnAndIntelStrategic = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnAndIntelStrategic == null) {
        break missingId;
      }

      id = R.id.radio_btn_and_intel_trained;
      AppCompatRadioButton radioBtnAndIntelTrained = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnAndIntelTrained == null) {
        break missingId;
      }

      id = R.id.radio_btn_board_paper;
      AppCompatRadioButton radioBtnBoardPaper = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnBoardPaper == null) {
        break missingId;
      }

      id = R.id.radio_btn_board_white;
      AppCompatRadioButton radioBtnBoardWhite = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnBoardWhite == null) {
        break missingId;
      }

      id = R.id.radio_btn_board_wood;
      AppCompatRadioButton radioBtnBoardWood = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnBoardWood == null) {
        break missingId;
      }

      id = R.id.radio_btn_dynamic_dice;
      AppCompatRadioButton radioBtnDynamicDice = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnDynamicDice == null) {
        break missingId;
      }

      id = R.id.radio_btn_fling;
      AppCompatRadioButton radioBtnFling = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnFling == null) {
        break missingId;
      }

      id = R.id.radio_btn_real_dice;
      AppCompatRadioButton radioBtnRealDice = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnRealDice == null) {
        break missingId;
      }

      id = R.id.radio_btn_standard_dice;
      AppCompatRadioButton radioBtnStandardDice = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnStandardDice == null) {
        break missingId;
      }

      id = R.id.radio_btn_touch;
      AppCompatRadioButton radioBtnTouch = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnTouch == null) {
        break missingId;
      }

      id = R.id.radio_btn_virtual_dice;
      AppCompatRadioButton radioBtnVirtualDice = ViewBindings.findChildViewById(rootView, id);
      if (radioBtnVirtualDice == null) {
        break missingId;
      }

      // Finding a group here does not confirm that the radio buttons above are inside it.
      // Membership is never checked in this class.
      id = R.id.radio_grp_and_intel;
      RadioGroup radioGrpAndIntel = ViewBindings.findChildViewById(rootView, id);
      if (radioGrpAndIntel == null) {
        break missingId;
      }

      id = R.id.radio_grp_board_type;
      RadioGroup radioGrpBoardType = ViewBindings.findChildViewById(rootView, id);
      if (radioGrpBoardType == null) {
        break missingId;
      }

      id = R.id.radio_grp_dice_dynamics;
      RadioGroup radioGrpDiceDynamics = ViewBindings.findChildViewById(rootView, id);
      if (radioGrpDiceDynamics == null) {
        break missingId;
      }

      id = R.id.radio_grp_dice_roll_type;
      RadioGroup radioGrpDiceRollType = ViewBindings.findChildViewById(rootView, id);
      if (radioGrpDiceRollType == null) {
        break missingId;
      }

      id = R.id.radio_grp_dice_type;
      RadioGroup radioGrpDiceType = ViewBindings.findChildViewById(rootView, id);
      if (radioGrpDiceType == null) {
        break missingId;
      }

      // A SeekBar variable accepts subclasses such as AppCompatSeekBar, which some inflaters
      // substitute for plain widgets, so substitution does not break this lookup.
      id = R.id.seek_bar_coin_speed;
      SeekBar seekBarCoinSpeed = ViewBindings.findChildViewById(rootView, id);
      if (seekBarCoinSpeed == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      // If building the SliderButton itself had failed during inflation, inflate would have thrown
      // before bind ran. A null here therefore means the id is absent from the hierarchy.
      id = R.id.slider_ask_cutting_coin;
      SliderButton sliderAskCuttingCoin = ViewBindings.findChildViewById(rootView, id);
      if (sliderAskCuttingCoin == null) {
        break missingId;
      }

      id = R.id.slider_barrier;
      SliderButton sliderBarrier = ViewBindings.findChildViewById(rootView, id);
      if (sliderBarrier == null) {
        break missingId;
      }

      id = R.id.slider_choose_auto_coin;
      SliderButton sliderChooseAutoCoin = ViewBindings.findChildViewById(rootView, id);
      if (sliderChooseAutoCoin == null) {
        break missingId;
      }

      id = R.id.slider_color_dice;
      SliderButton sliderColorDice = ViewBindings.findChildViewById(rootView, id);
      if (sliderColorDice == null) {
        break missingId;
      }

      id = R.id.slider_enter_house;
      SliderButton sliderEnterHouse = ViewBindings.findChildViewById(rootView, id);
      if (sliderEnterHouse == null) {
        break missingId;
      }

      id = R.id.slider_sound_on;
      SliderButton sliderSoundOn = ViewBindings.findChildViewById(rootView, id);
      if (sliderSoundOn == null) {
        break missingId;
      }

      id = R.id.slider_star_cells;
      SliderButton sliderStarCells = ViewBindings.findChildViewById(rootView, id);
      if (sliderStarCells == null) {
        break missingId;
      }

      id = R.id.slider_throw_af_magic_no;
      SliderButton sliderThrowAfMagicNo = ViewBindings.findChildViewById(rootView, id);
      if (sliderThrowAfMagicNo == null) {
        break missingId;
      }

      id = R.id.slider_throw_af_magic_no_3_times;
      SliderButton sliderThrowAfMagicNo3Times = ViewBindings.findChildViewById(rootView, id);
      if (sliderThrowAfMagicNo3Times == null) {
        break missingId;
      }

      // Worked case of the lookup order: if both text_view_2 and text_view_10 were missing,
      // text_view_10 is looked up first, so the break happens there and the message names
      // text_view_10, while text_view_2 is never searched.
      id = R.id.text_view_1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.text_view_10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.text_view_11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = R.id.text_view_12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.text_view_13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.text_view_14;
      TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = R.id.text_view_15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.text_view_16;
      TextView textView16 = ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = R.id.text_view_17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = R.id.text_view_2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.text_view_3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.text_view_4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.text_view_5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.text_view_6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.text_view_7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.text_view_8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.text_view_9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      // The nested topPanel is found below the root like any child. The root itself reaches the
      // binding only through the cast in the return call.
      id = R.id.top_panel;
      RelativeLayout topPanel = ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }

      id = R.id.txt_coin_speed;
      TextView txtCoinSpeed = ViewBindings.findChildViewById(rootView, id);
      if (txtCoinSpeed == null) {
        break missingId;
      }

      id = R.id.txt_title_magic_no;
      TextView txtTitleMagicNo = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleMagicNo == null) {
        break missingId;
      }

      id = R.id.txt_title_player_order;
      TextView txtTitlePlayerOrder = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePlayerOrder == null) {
        break missingId;
      }

      // This is the last lookup. Passing this check means every field about to be set has a
      // non-null view.
      id = R.id.txt_title_players;
      TextView txtTitlePlayers = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePlayers == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups, so a root of the wrong class shows up as
      // ClassCastException only when every id was found. The arguments must match the
      // constructor's parameter order exactly, because many of them share a type and a swap would
      // still compile.
      return new LayoutGameSettingsBinding((RelativeLayout) rootView, adBannerGameSettings,
          btn2PlayersHost, btn3PlayersHost, btn4PlayersHost, btnAchievements, btnDownload, btnExit,
          btnHelpAndIntel, btnHelpAskCuttingCoin, btnHelpAutoCoinChosen, btnHelpBarrier,
          btnHelpBoardType, btnHelpColorDice, btnHelpDiceDynamics, btnHelpDiceType,
          btnHelpEnterHouse, btnHelpStarCells, btnHelpThrowAfMagicNo, btnHelpThrowAfMagicNo3Times,
          btnLeaderboard, btnMagicFive, btnMagicFour, btnMagicOne, btnMagicSix, btnMagicThree,
          btnMagicTwo, btnMailUs, btnPlay, btnPlayerBlue, btnPlayerFour, btnPlayerGreen,
          btnPlayerOne, btnPlayerRed, btnPlayerThree, btnPlayerTwo, btnPlayerYellow, btnPlayersJoin,
          btnRateUs, btnReset, btnStats, groupMagic, layoutBTMatches, layoutMatches, layoutPlayers1,
          layoutPlayers2, layoutPlayersOrder, radioBtnAndIntelExpert, radioBtnAndIntelStrategic,
          radioBtnAndIntelTrained, radioBtnBoardPaper, radioBtnBoardWhite, radioBtnBoardWood,
          radioBtnDynamicDice, radioBtnFling, radioBtnRealDice, radioBtnStandardDice, radioBtnTouch,
          radioBtnVirtualDice, radioGrpAndIntel, radioGrpBoardType, radioGrpDiceDynamics,
          radioGrpDiceRollType, radioGrpDiceType, seekBarCoinSpeed, settingsScroll,
          sliderAskCuttingCoin, sliderBarrier, sliderChooseAutoCoin, sliderColorDice,
          sliderEnterHouse, sliderSoundOn, sliderStarCells, sliderThrowAfMagicNo,
          sliderThrowAfMagicNo3Times, textView1, textView10, textView11, textView12, textView13,
          textView14, textView15, textView16, textView17, textView2, textView3, textView4, textView5,
          textView6, textView7, textView8, textView9, topPanel, txtCoinSpeed, txtTitleMagicNo,
          txtTitlePlayerOrder, txtTitlePlayers);
    }
    // Reached only through a break. getResourceName turns the numeric id into package:type/entry
    // form, for example com.sylanix.apps.ludoorg:id/btn_reset, so the message names the view the
    // hierarchy lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException keeps bind free of a throws clause. Because the throw
    // comes before any constructor call, no partly filled binding can ever exist.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the inflated stats layout and holds a typed reference to each of its required views, so
 * callers reach them through public final fields instead of repeated lookups. Both inflate
 * overloads inflate R.layout.layout_stats and hand the new root to bind. bind is also the entry
 * point when the view tree already exists: it looks up every id in a fixed order and passes the
 * results to the private constructor. The fields are set once and never reassigned. getRoot
 * returns the same RelativeLayout that statsRootLayout holds.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class LayoutStatsBinding implements ViewBinding {
  /**
   * The view passed to bind, typed by the cast there as a RelativeLayout; it is kept private and
   * exposed only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field below is final and non-null once the constructor runs, because bind returns
   * a binding only after every lookup has found its view.
   */
  @NonNull
  public final LinearLayout admobBannerStats;

  @NonNull
  public final TextView blueWonOffline;

  @NonNull
  public final TextView blueWonOnline;

  /**
   * The 24 dice...Count fields share one two-digit pattern: the first digit runs from 1 to 6 and
   * the second from 0 to 3. Each field matches the R.id entry with the same digits, such as
   * dice_42_count for dice42Count.
   */
  @NonNull
  public final TextView dice10Count;

  @NonNull
  public final TextView dice11Count;

  @NonNull
  public final TextView dice12Count;

  @NonNull
  public final TextView dice13Count;

  @NonNull
  public final TextView dice20Count;

  @NonNull
  public final TextView dice21Count;

  @NonNull
  public final TextView dice22Count;

  @NonNull
  public final TextView dice23Count;

  @NonNull
  public final TextView dice30Count;

  @NonNull
  public final TextView dice31Count;

  @NonNull
  public final TextView dice32Count;

  @NonNull
  public final TextView dice33Count;

  @NonNull
  public final TextView dice40Count;

  @NonNull
  public final TextView dice41Count;

  @NonNull
  public final TextView dice42Count;

  @NonNull
  public final TextView dice43Count;

  @NonNull
  public final TextView dice50Count;

  @NonNull
  public final TextView dice51Count;

  @NonNull
  public final TextView dice52Count;

  @NonNull
  public final TextView dice53Count;

  @NonNull
  public final TextView dice60Count;

  @NonNull
  public final TextView dice61Count;

  @NonNull
  public final TextView dice62Count;

  @NonNull
  public final TextView dice63Count;

  @NonNull
  public final TextView greenWonOffline;

  @NonNull
  public final TextView greenWonOnline;

  @NonNull
  public final LinearLayout layoutMatchStats;

  @NonNull
  public final TextView redWonOffline;

  @NonNull
  public final TextView redWonOnline;

  /**
   * Not looked up by id: bind fills it with the root view itself, so this field and getRoot refer
   * to the same object.
   */
  @NonNull
  public final RelativeLayout statsRootLayout;

  @NonNull
  public final TableLayout tblMatrix;

  @NonNull
  public final TextView totalOfflineMatches;

  @NonNull
  public final TextView totalOnlineMatches;

  @NonNull
  public final TextView txtSubTitle1;

  @NonNull
  public final TextView txtSubTitle2;

  @NonNull
  public final TextView txtSubTitle3;

  @NonNull
  public final TextView txtSubTitle4;

  @NonNull
  public final TextView txtSubTitle5;

  @NonNull
  public final TextView txtSubTitle6;

  @NonNull
  public final TextView txtSubTitle7;

  @NonNull
  public final TextView txtSubTitle8;

  @NonNull
  public final TextView txtTitle1;

  @NonNull
  public final TextView txtTitle2;

  @NonNull
  public final TextView txtTitle3;

  @NonNull
  public final TextView txtTitle4;

  @NonNull
  public final TextView yellowWonOffline;

  @NonNull
  public final TextView yellowWonOnline;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. The parameter order must match the argument list at the end of bind exactly, because
   * many neighbours share the TextView type and a swapped pair would still compile.
   */
  private LayoutStatsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout admobBannerStats, @NonNull TextView blueWonOffline,
      @NonNull TextView blueWonOnline, @NonNull TextView dice10Count, @NonNull TextView dice11Count,
      @NonNull TextView dice12Count, @NonNull TextView dice13Count, @NonNull TextView dice20Count,
      @NonNull TextView dice21Count, @NonNull TextView dice22Count, @NonNull TextView dice23Count,
      @NonNull TextView dice30Count, @NonNull TextView dice31Count, @NonNull TextView dice32Count,
      @NonNull TextView dice33Count, @NonNull TextView dice40Count, @NonNull TextView dice41Count,
      @NonNull TextView dice42Count, @NonNull TextView dice43Count, @NonNull TextView dice50Count,
      @NonNull TextView dice51Count, @NonNull TextView dice52Count, @NonNull TextView dice53Count,
      @NonNull TextView dice60Count, @NonNull TextView dice61Count, @NonNull TextView dice62Count,
      @NonNull TextView dice63Count, @NonNull TextView greenWonOffline,
      @NonNull TextView greenWonOnline, @NonNull LinearLayout layoutMatchStats,
      @NonNull TextView redWonOffline, @NonNull TextView redWonOnline,
      @NonNull RelativeLayout statsRootLayout, @NonNull TableLayout tblMatrix,
      @NonNull TextView totalOfflineMatches, @NonNull TextView totalOnlineMatches,
      @NonNull TextView txtSubTitle1, @NonNull TextView txtSubTitle2, @NonNull TextView txtSubTitle3,
      @NonNull TextView txtSubTitle4, @NonNull TextView txtSubTitle5, @NonNull TextView txtSubTitle6,
      @NonNull TextView txtSubTitle7, @NonNull TextView txtSubTitle8, @NonNull TextView txtTitle1,
      @NonNull TextView txtTitle2, @NonNull TextView txtTitle3, @NonNull TextView txtTitle4,
      @NonNull TextView yellowWonOffline, @NonNull TextView yellowWonOnline) {
    // Plain field copies with no checks; all validation has already happened in bind.
    this.rootView = rootView;
    this.admobBannerStats = admobBannerStats;
    this.blueWonOffline = blueWonOffline;
    this.blueWonOnline = blueWonOnline;
    this.dice10Count = dice10Count;
    this.dice11Count = dice11Count;
    this.dice12Count = dice12Count;
    this.dice13Count = dice13Count;
    this.dice20Count = dice20Count;
    this.dice21Count = dice21Count;
    this.dice22Count = dice22Count;
    this.dice23Count = dice23Count;
    this.dice30Count = dice30Count;
    this.dice31Count = dice31Count;
    this.dice32Count = dice32Count;
    this.dice33Count = dice33Count;
    this.dice40Count = dice40Count;
    this.dice41Count = dice41Count;
    this.dice42Count = dice42Count;
    this.dice43Count = dice43Count;
    this.dice50Count = dice50Count;
    this.dice51Count = dice51Count;
    this.dice52Count = dice52Count;
    this.dice53Count = dice53Count;
    this.dice60Count = dice60Count;
    this.dice61Count = dice61Count;
    this.dice62Count = dice62Count;
    this.dice63Count = dice63Count;
    this.greenWonOffline = greenWonOffline;
    this.greenWonOnline = greenWonOnline;
    this.layoutMatchStats = layoutMatchStats;
    this.redWonOffline = redWonOffline;
    this.redWonOnline = redWonOnline;
    this.statsRootLayout = statsRootLayout;
    this.tblMatrix = tblMatrix;
    this.totalOfflineMatches = totalOfflineMatches;
    this.totalOnlineMatches = totalOnlineMatches;
    this.txtSubTitle1 = txtSubTitle1;
    this.txtSubTitle2 = txtSubTitle2;
    this.txtSubTitle3 = txtSubTitle3;
    this.txtSubTitle4 = txtSubTitle4;
    this.txtSubTitle5 = txtSubTitle5;
    this.txtSubTitle6 = txtSubTitle6;
    this.txtSubTitle7 = txtSubTitle7;
    this.txtSubTitle8 = txtSubTitle8;
    this.txtTitle1 = txtTitle1;
    this.txtTitle2 = txtTitle2;
    this.txtTitle3 = txtTitle3;
    this.txtTitle4 = txtTitle4;
    this.yellowWonOffline = yellowWonOffline;
    this.yellowWonOnline = yellowWonOnline;
  }

  /**
   * Returns the top of the inflated tree, the view a caller attaches or displays. It is the same
   * instance as statsRootLayout.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the inflated root is not attached anywhere, and layout attributes on the
   * XML root are not turned into layout params, since there is no parent to build them for.
   */
  @NonNull
  public static LayoutStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and attaches it only when asked. If attachToParent is true, parent must be
   * non-null, because parent.addView is called on it directly.
   */
  @NonNull
  public static LayoutStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params suited to
    // parent without adding the view yet. The add happens separately below, so bind always
    // receives the new root itself and not the parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.layout_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if an id is missing, the exception is thrown after the
    // view has already been added to parent.
    return bind(root);
  }

  /**
   * Builds a binding from an existing view tree whose root must be a RelativeLayout. A root of
   * another type fails with ClassCastException at the cast. A missing child fails with
   * NullPointerException naming its id.
   */
  @NonNull
  public static LayoutStatsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it still names the view that was not
    // found, which the error message at the end relies on.
    int id;
    // Labeled block used as an early exit. Each failed lookup breaks out of it and skips every
    // later lookup and the constructor. The successful path leaves it only through the return.
    missingId: {
      id = R.id.admob_banner_stats;
      // findChildViewById searches below rootView and returns null, rather than throwing, when the
      // id is absent.
      LinearLayout admobBannerStats = ViewBindings.findChildViewById(rootView, id);
      if (admobBannerStats == null) {
        break missingId;
      }

      id = R.id.blue_won_offline;
      TextView blueWonOffline = ViewBindings.findChildViewById(rootView, id);
      if (blueWonOffline == null) {
        break missingId;
      }

      id = R.id.blue_won_online;
      TextView blueWonOnline = ViewBindings.findChildViewById(rootView, id);
      if (blueWonOnline == null) {
        break missingId;
      }

      // Lookups run in the same order as the fields, and only the first missing id is reported. A
      // layout missing both dice_10_count and dice_63_count reports dice_10_count alone.
      id = R.id.dice_10_count;
      TextView dice10Count = ViewBindings.findChildViewById(rootView, id);
      if (dice10Count == null) {
        break missingId;
      }

      id = R.id.dice_11_count;
      TextView dice11Count = ViewBindings.findChildViewById(rootView, id);
      if (dice11Count == null) {
        break missingId;
      }

      id = R.id.dice_12_count;
      TextView dice12Count = ViewBindings.findChildViewById(rootView, id);
      if (dice12Count == null) {
        break missingId;
      }

      id = R.id.dice_13_count;
      TextView dice13Count = ViewBindings.findChildViewById(rootView, id);
      if (dice13Count == null) {
        break missingId;
      }

      id = R.id.dice_20_count;
      TextView dice20Count = ViewBindings.findChildViewById(rootView, id);
      if (dice20Count == null) {
        break missingId;
      }

      id = R.id.dice_21_count;
      TextView dice21Count = ViewBindings.findChildViewById(rootView, id);
      if (dice21Count == null) {
        break missingId;
      }

      id = R.id.dice_22_count;
      TextView dice22Count = ViewBindings.findChildViewById(rootView, id);
      if (dice22Count == null) {
        break missingId;
      }

      id = R.id.dice_23_count;
      TextView dice23Count = ViewBindings.findChildViewById(rootView, id);
      if (dice23Count == null) {
        break missingId;
      }

      id = R.id.dice_30_count;
      TextView dice30Count = ViewBindings.findChildViewById(rootView, id);
      if (dice30Count == null) {
        break missingId;
      }

      id = R.id.dice_31_count;
      TextView dice31Count = ViewBindings.findChildViewById(rootView, id);
      if (dice31Count == null) {
        break missingId;
      }

      id = R.id.dice_32_count;
      TextView dice32Count = ViewBindings.findChildViewById(rootView, id);
      if (dice32Count == null) {
        break missingId;
      }

      id = R.id.dice_33_count;
      TextView dice33Count = ViewBindings.findChildViewById(rootView, id);
      if (dice33Count == null) {
        break missingId;
      }

      id = R.id.dice_40_count;
      TextView dice40Count = ViewBindings.findChildViewById(rootView, id);
      if (dice40Count == null) {
        break missingId;
      }

      id = R.id.dice_41_count;
      TextView dice41Count = ViewBindings.findChildViewById(rootView, id);
      if (dice41Count == null) {
        break missingId;
      }

      id = R.id.dice_42_count;
      TextView dice42Count = ViewBindings.findChildViewById(rootView, id);
      if (dice42Count == null) {
        break missingId;
      }

      id = R.id.dice_43_count;
      TextView dice43Count = ViewBindings.findChildViewById(rootView, id);
      if (dice43Count == null) {
        break missingId;
      }

      id = R.id.dice_50_count;
      TextView dice50Count = ViewBindings.findChildViewById(rootView, id);
      if (dice50Count == null) {
        break missingId;
      }

      id = R.id.dice_51_count;
      TextView dice51Count = ViewBindings.findChildViewById(rootView, id);
      if (dice51Count == null) {
        break missingId;
      }

      id = R.id.dice_52_count;
      TextView dice52Count = ViewBindings.findChildViewById(rootView, id);
      if (dice52Count == null) {
        break missingId;
      }

      id = R.id.dice_53_count;
      TextView dice53Count = ViewBindings.findChildViewById(rootView, id);
      if (dice53Count == null) {
        break missingId;
      }

      id = R.id.dice_60_count;
      TextView dice60Count = ViewBindings.findChildViewById(rootView, id);
      if (dice60Count == null) {
        break missingId;
      }

      id = R.id.dice_61_count;
      TextView dice61Count = ViewBindings.findChildViewById(rootView, id);
      if (dice61Count == null) {
        break missingId;
      }

      id = R.id.dice_62_count;
      TextView dice62Count = ViewBindings.findChildViewById(rootView, id);
      if (dice62Count == null) {
        break missingId;
      }

      id = R.id.dice_63_count;
      TextView dice63Count = ViewBindings.findChildViewById(rootView, id);
      if (dice63Count == null) {
        break missingId;
      }

      id = R.id.green_won_offline;
      TextView greenWonOffline = ViewBindings.findChildViewById(rootView, id);
      if (greenWonOffline == null) {
        break missingId;
      }

      id = R.id.green_won_online;
      TextView greenWonOnline = ViewBindings.findChildViewById(rootView, id);
      if (greenWonOnline == null) {
        break missingId;
      }

      id = R.id.layout_match_stats;
      LinearLayout layoutMatchStats = ViewBindings.findChildViewById(rootView, id);
      if (layoutMatchStats == null) {
        break missingId;
      }

      id = R.id.red_won_offline;
      TextView redWonOffline = ViewBindings.findChildViewById(rootView, id);
      if (redWonOffline == null) {
        break missingId;
      }

      id = R.id.red_won_online;
      TextView redWonOnline = ViewBindings.findChildViewById(rootView, id);
      if (redWonOnline == null) {
        break missingId;
      }

      // findChildViewById looks only below rootView, so the root itself is taken by a cast here
      // instead of a lookup. This is the first cast of rootView, and it throws ClassCastException
      // for a root that is not a RelativeLayout.
      RelativeLayout statsRootLayout = (RelativeLayout) rootView;

      id = R.id.tbl_matrix;
      TableLayout tblMatrix = ViewBindings.findChildViewById(rootView, id);
      if (tblMatrix == null) {
        break missingId;
      }

      id = R.id.total_offline_matches;
      TextView totalOfflineMatches = ViewBindings.findChildViewById(rootView, id);
      if (totalOfflineMatches == null) {
        break missingId;
      }

      id = R.id.total_online_matches;
      TextView totalOnlineMatches = ViewBindings.findChildViewById(rootView, id);
      if (totalOnlineMatches == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_1;
      TextView txtSubTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle1 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_2;
      TextView txtSubTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle2 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_3;
      TextView txtSubTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle3 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_4;
      TextView txtSubTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle4 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_5;
      TextView txtSubTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle5 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_6;
      TextView txtSubTitle6 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle6 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_7;
      TextView txtSubTitle7 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle7 == null) {
        break missingId;
      }

      id = R.id.txt_sub_title_8;
      TextView txtSubTitle8 = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle8 == null) {
        break missingId;
      }

      id = R.id.txt_title_1;
      TextView txtTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle1 == null) {
        break missingId;
      }

      id = R.id.txt_title_2;
      TextView txtTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle2 == null) {
        break missingId;
      }

      id = R.id.txt_title_3;
      TextView txtTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle3 == null) {
        break missingId;
      }

      id = R.id.txt_title_4;
      TextView txtTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle4 == null) {
        break missingId;
      }

      id = R.id.yellow_won_offline;
      TextView yellowWonOffline = ViewBindings.findChildViewById(rootView, id);
      if (yellowWonOffline == null) {
        break missingId;
      }

      id = R.id.yellow_won_online;
      TextView yellowWonOnline = ViewBindings.findChildViewById(rootView, id);
      if (yellowWonOnline == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. rootView is cast again for the rootView
      // parameter, which yields the same object as statsRootLayout.
      return new LayoutStatsBinding((RelativeLayout) rootView, admobBannerStats, blueWonOffline,
          blueWonOnline, dice10Count, dice11Count, dice12Count, dice13Count, dice20Count,
          dice21Count, dice22Count, dice23Count, dice30Count, dice31Count, dice32Count, dice33Count,
          dice40Count, dice41Count, dice42Count, dice43Count, dice50Count, dice51Count, dice52Count,
          dice53Count, dice60Count, dice61Count, dice62Count, dice63Count, greenWonOffline,
          greenWonOnline, layoutMatchStats, redWonOffline, redWonOnline, statsRootLayout, tblMatrix,
          totalOfflineMatches, totalOnlineMatches, txtSubTitle1, txtSubTitle2, txtSubTitle3,
          txtSubTitle4, txtSubTitle5, txtSubTitle6, txtSubTitle7, txtSubTitle8, txtTitle1,
          txtTitle2, txtTitle3, txtTitle4, yellowWonOffline, yellowWonOnline);
    }
    // Example: if red_won_online is absent, id still equals R.id.red_won_online. getResourceName
    // turns it into the full name in package:type/entry form, ending in id/red_won_online, and the
    // message below ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the @NonNull result of bind and of both
    // inflate overloads true for every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

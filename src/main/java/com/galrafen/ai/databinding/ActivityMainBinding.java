/*
 * Gives the home screen typed access to its tab bar, settings button, character and group lists,
 * their two empty-state layouts and the two floating action buttons. inflate() builds
 * R.layout.activity_main and hands its root to bind(). bind() looks up the eight children in field
 * order and throws, naming the first one absent; otherwise the private constructor stores them.
 * The binding keeps no state beyond these final references and the root.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.galrafen.ai.R;

/**
 * Binding for R.layout.activity_main, the home screen, with a ConstraintLayout root. Holds the two
 * lists, their empty states, the tab bar, the settings button and the two floating add buttons;
 * bind() requires all eight.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout emptyStateGroup;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final FloatingActionButton fabCreateGroup;

  @NonNull
  public final RecyclerView rvCharacters;

  @NonNull
  public final RecyclerView rvGroups;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Private, so each binding comes from bind() and its checks.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull LinearLayout emptyState, @NonNull LinearLayout emptyStateGroup,
      @NonNull FloatingActionButton fabAdd, @NonNull FloatingActionButton fabCreateGroup,
      @NonNull RecyclerView rvCharacters, @NonNull RecyclerView rvGroups,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.emptyState = emptyState;
    this.emptyStateGroup = emptyStateGroup;
    this.fabAdd = fabAdd;
    this.fabCreateGroup = fabCreateGroup;
    this.rvCharacters = rvCharacters;
    this.rvGroups = rvGroups;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * False keeps LayoutInflater returning the root itself, while a non-null parent still shapes the
   * root's layout params. With attachToParent true, the parent must be non-null.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a root inflated elsewhere, as long as it has all eight ids and a
   * ConstraintLayout root.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyStateGroup;
      LinearLayout emptyStateGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateGroup == null) {
        break missingId;
      }

      id = R.id.fabAdd;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.fabCreateGroup;
      FloatingActionButton fabCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (fabCreateGroup == null) {
        break missingId;
      }

      // The start test also finds this list via R.id.rvCharacters and reads R.id.tvName from its
      // rows, so renaming this id breaks that test as well as bind().
      id = R.id.rvCharacters;
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      id = R.id.rvGroups;
      RecyclerView rvGroups = ViewBindings.findChildViewById(rootView, id);
      if (rvGroups == null) {
        break missingId;
      }

      // tabLayout is checked last; if any earlier view is missing, it is never looked up.
      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; other root types throw ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnSettings, emptyState,
          emptyStateGroup, fabAdd, fabCreateGroup, rvCharacters, rvGroups, tabLayout);
    }
    // Turns the failing id into its resource name for the message; for example, the name ends in
    // id/fabCreateGroup if that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

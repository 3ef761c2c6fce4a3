/*
 * Binds the group list layout, a ConstraintLayout root holding a LinearLayout and a RecyclerView;
 * inflate inflates R.layout.fragment_group_list and passes the root to bind, which finds both
 * views or throws. Only references are held here, and no visibility of either view is set.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrafen.ai.R;

public final class FragmentGroupListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView rvGroups;

  private FragmentGroupListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout emptyState, @NonNull RecyclerView rvGroups) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.rvGroups = rvGroups;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root; the view joins parent only
    // through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupListBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow field order, so if both views are missing the error names emptyState, because
    // id is never moved on to rvGroups.
    missingId: {
      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.rvGroups;
      RecyclerView rvGroups = ViewBindings.findChildViewById(rootView, id);
      if (rvGroups == null) {
        break missingId;
      }

      return new FragmentGroupListBinding((ConstraintLayout) rootView, emptyState, rvGroups);
    }
    // The message is the fixed prefix joined to the full resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives the diary screen typed handles on its back button, title, diary list and empty-state
 * layout. inflate() builds R.layout.activity_diary and calls bind(). bind() checks the four
 * children in order and either builds the binding or throws with the first missing id.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrafen.ai.R;

/**
 * Binding for R.layout.activity_diary with a ConstraintLayout root: the back button, the title,
 * the diary list and the empty-state layout, all required.
 */
public final class ActivityDiaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvDiaries;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind(), once all four lookups are non-null.
   */
  private ActivityDiaryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvDiaries,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.layoutEmpty = layoutEmpty;
    this.rvDiaries = rvDiaries;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Because false is passed to LayoutInflater, a given parent only supplies layout params.
   * attachToParent true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static ActivityDiaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_diary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiaryBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The empty-state layout is required just like the list; a layout without it makes bind()
      // throw.
      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rvDiaries;
      RecyclerView rvDiaries = ViewBindings.findChildViewById(rootView, id);
      if (rvDiaries == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new ActivityDiaryBinding((ConstraintLayout) rootView, btnBack, layoutEmpty, rvDiaries,
          tvTitle);
    }
    // Converts the failing id to its package:id/name resource name for the message; if rvDiaries
    // is absent, the text ends in id/rvDiaries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the character edit screen's views, so callers reach them without
 * repeated lookups. Either inflate overload builds the layout and hands its root to bind(). bind()
 * finds each required child by id, in field order, and passes them all to the private constructor.
 * A missing child stops it with an exception naming that id. None of the nine references or the
 * root changes after construction.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.galrafen.ai.R;

/**
 * Binding for R.layout.activity_character_edit with a ConstraintLayout root: the top bar, the
 * avatar, the name and role prompt fields and the save, reset and delete buttons. bind() requires
 * all nine views.
 */
public final class ActivityCharacterEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnResetPrompt;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSaveBottom;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etRolePrompt;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final TextView tvTitle;

  private ActivityCharacterEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnDelete,
      @NonNull MaterialButton btnResetPrompt, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSaveBottom, @NonNull TextInputEditText etName,
      @NonNull TextInputEditText etRolePrompt, @NonNull ShapeableImageView ivAvatar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnResetPrompt = btnResetPrompt;
    this.btnSave = btnSave;
    this.btnSaveBottom = btnSaveBottom;
    this.etName = etName;
    this.etRolePrompt = etRolePrompt;
    this.ivAvatar = ivAvatar;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root given to bind() on every call; the binding creates no view of its own.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has nothing to build layout params from, so the layout_
   * attributes of the XML root are not applied.
   */
  @NonNull
  public static ActivityCharacterEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCharacterEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed so that LayoutInflater returns the layout root rather than the
    // parent, which is the view bind() must search from; a non-null parent still supplies the
    // root's layout params.
    View root = inflater.inflate(R.layout.activity_character_edit, parent, false);
    // A true attachToParent needs a non-null parent, or addView is called on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCharacterEditBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    // The label and the String declared after the block share the name missingId; Java keeps
    // labels apart from variables, so they don't clash.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnResetPrompt;
      MaterialButton btnResetPrompt = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPrompt == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSaveBottom;
      MaterialButton btnSaveBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveBottom == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etRolePrompt;
      TextInputEditText etRolePrompt = ViewBindings.findChildViewById(rootView, id);
      if (etRolePrompt == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; any other root throws
      // ClassCastException here, even after all nine lookups succeeded.
      return new ActivityCharacterEditBinding((ConstraintLayout) rootView, btnBack, btnDelete,
          btnResetPrompt, btnSave, btnSaveBottom, etName, etRolePrompt, ivAvatar, tvTitle);
    }
    // getResourceName turns the int id into package:type/name form, so a missing delete button
    // gives a message ending in id/btnDelete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

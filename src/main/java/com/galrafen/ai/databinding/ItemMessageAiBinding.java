/*
 * Gives typed access to the views of the item_message_ai layout, which include an avatar of
 * Material's ShapeableImageView type. The inflate overloads create the layout and pass its root to
 * bind. bind resolves the five children by ID one after another and returns a binding only if each
 * one exists. Otherwise it throws a NullPointerException carrying the resource name of the first
 * missing ID.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.galrafen.ai.R;

public final class ItemMessageAiBinding implements ViewBinding {
  /**
   * bind casts its argument to ConstraintLayout, so the layout's top element must be a
   * ConstraintLayout or bind throws ClassCastException before any lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnViewThinking;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivSticker;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTime;

  private ItemMessageAiBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnViewThinking, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivSticker, @NonNull TextView tvMessage, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnViewThinking = btnViewThinking;
    this.ivAvatar = ivAvatar;
    this.ivSticker = ivSticker;
    this.tvMessage = tvMessage;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageAiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view directly. With attachToParent true the view is added by
    // addView, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_message_ai, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageAiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives every lookup one shared exit for the missing case. id is updated
    // before each lookup so that the error path can report which one failed.
    missingId: {
      id = R.id.btnViewThinking;
      TextView btnViewThinking = ViewBindings.findChildViewById(rootView, id);
      if (btnViewThinking == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      // The generic lookup is cast to ShapeableImageView on assignment, so a view with this ID but
      // a different class throws ClassCastException instead of reaching the missing-ID error.
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivSticker;
      ImageView ivSticker = ViewBindings.findChildViewById(rootView, id);
      if (ivSticker == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemMessageAiBinding((ConstraintLayout) rootView, btnViewThinking, ivAvatar,
          ivSticker, tvMessage, tvTime);
    }
    // If tvMessage is missing, id still equals R.id.tvMessage here. getResourceName turns it into
    // the full resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

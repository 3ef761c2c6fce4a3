/*
 * Holds typed references to the views of the item_group_message layout, so callers can reach the
 * AI and user message rows and their text views without repeated lookups. Both inflate overloads
 * lead into bind. bind looks up each of the seven required children by ID in a fixed order and
 * builds the binding only when all of them are found. The first absent ID stops the lookup and
 * raises a NullPointerException that names that resource, so a layout edit that drops or renames
 * an ID fails when the binding is created rather than later.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrafen.ai.R;

/**
 * Every field is final and set once in the private constructor, so a binding keeps pointing at the
 * views that bind found.
 */
public final class ItemGroupMessageBinding implements ViewBinding {
  /**
   * rootView is reached only through getRoot. bind casts the view it receives to LinearLayout, so
   * the layout's top element must be a LinearLayout or the cast throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAiAvatar;

  @NonNull
  public final LinearLayout layoutAiMessage;

  @NonNull
  public final LinearLayout layoutUserMessage;

  @NonNull
  public final TextView tvAiMessage;

  @NonNull
  public final TextView tvAiName;

  @NonNull
  public final TextView tvSystemMessage;

  @NonNull
  public final TextView tvUserMessage;

  private ItemGroupMessageBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAiAvatar,
      @NonNull LinearLayout layoutAiMessage, @NonNull LinearLayout layoutUserMessage,
      @NonNull TextView tvAiMessage, @NonNull TextView tvAiName,
      @NonNull TextView tvSystemMessage, @NonNull TextView tvUserMessage) {
    this.rootView = rootView;
    this.ivAiAvatar = ivAiAvatar;
    this.layoutAiMessage = layoutAiMessage;
    this.layoutUserMessage = layoutUserMessage;
    this.tvAiMessage = tvAiMessage;
    this.tvAiName = tvAiName;
    this.tvSystemMessage = tvSystemMessage;
    this.tvUserMessage = tvUserMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root view gets no layout params from a container and is not
    // attached, so the caller must add it to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params here.
    // Attaching is done by the explicit addView below, and with attachToParent true a null parent
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.item_group_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error path, with id still
    // holding the ID that was not found. Reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.ivAiAvatar;
      ImageView ivAiAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAvatar == null) {
        break missingId;
      }

      id = R.id.layoutAiMessage;
      LinearLayout layoutAiMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiMessage == null) {
        break missingId;
      }

      id = R.id.layoutUserMessage;
      LinearLayout layoutUserMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutUserMessage == null) {
        break missingId;
      }

      id = R.id.tvAiMessage;
      TextView tvAiMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAiMessage == null) {
        break missingId;
      }

      id = R.id.tvAiName;
      TextView tvAiName = ViewBindings.findChildViewById(rootView, id);
      if (tvAiName == null) {
        break missingId;
      }

      id = R.id.tvSystemMessage;
      TextView tvSystemMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemMessage == null) {
        break missingId;
      }

      id = R.id.tvUserMessage;
      TextView tvUserMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUserMessage == null) {
        break missingId;
      }

      return new ItemGroupMessageBinding((LinearLayout) rootView, ivAiAvatar, layoutAiMessage,
          layoutUserMessage, tvAiMessage, tvAiName, tvSystemMessage, tvUserMessage);
    }
    // id holds the last ID assigned before the break. For example, if tvAiName is absent, the
    // message names tvAiName, and tvSystemMessage and tvUserMessage were never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

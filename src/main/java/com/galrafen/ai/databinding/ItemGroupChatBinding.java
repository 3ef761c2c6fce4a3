/*
 * Binds one group chat card rooted at a MaterialCardView, with a group avatar ImageView and five
 * text views. inflate inflates R.layout.item_group_chat and passes the root to bind, which looks
 * up the six ids in field order and throws naming the first one absent. The binding stores only
 * references and sets no content on them.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.galrafen.ai.R;

public final class ItemGroupChatBinding implements ViewBinding {
  /**
   * Private root returned by getRoot with its card type, so callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivGroupAvatar;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvLastMessage;

  @NonNull
  public final TextView tvMemberCount;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnreadCount;

  private ItemGroupChatBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView ivGroupAvatar, @NonNull TextView tvGroupName,
      @NonNull TextView tvLastMessage, @NonNull TextView tvMemberCount, @NonNull TextView tvTime,
      @NonNull TextView tvUnreadCount) {
    this.rootView = rootView;
    this.ivGroupAvatar = ivGroupAvatar;
    this.tvGroupName = tvGroupName;
    this.tvLastMessage = tvLastMessage;
    this.tvMemberCount = tvMemberCount;
    this.tvTime = tvTime;
    this.tvUnreadCount = tvUnreadCount;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the card root is returned; parent, when given, only supplies layout
    // params unless attachToParent adds the card, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_group_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups start here, so a layout missing every view reports ivGroupAvatar.
      id = R.id.ivGroupAvatar;
      ImageView ivGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupAvatar == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvLastMessage;
      TextView tvLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMessage == null) {
        break missingId;
      }

      id = R.id.tvMemberCount;
      TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUnreadCount;
      // Last lookup: if only this view is absent, the first five succeed and the message names
      // tvUnreadCount.
      TextView tvUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadCount == null) {
        break missingId;
      }

      // Cast throws ClassCastException if rootView is not a MaterialCardView.
      return new ItemGroupChatBinding((MaterialCardView) rootView, ivGroupAvatar, tvGroupName,
          tvLastMessage, tvMemberCount, tvTime, tvUnreadCount);
    }
    // getResourceName gives the full package:type/entry form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

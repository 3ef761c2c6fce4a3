/*
 * Gives the group chat screen typed access to its header with group name and member count, the
 * message list, the typing line and the input row. Callers inflate through either overload or call
 * bind() on an already inflated root. bind() resolves the nine children in field order. It either
 * constructs the binding with all of them or throws with the resource name of the first one it
 * could not find. Nothing here attaches adapters or listeners, so the owner sets them after bind()
 * returns.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrafen.ai.R;

/**
 * Binding for R.layout.activity_group_chat with a ConstraintLayout root: the top bar with group
 * name and member count, the message list, the typing line and the input row. All nine views are
 * required.
 */
public final class ActivityGroupChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnSticker;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvMemberCount;

  @NonNull
  public final TextView tvTypingIndicator;

  /**
   * Private, so no instance can exist with a null view reference.
   */
  private ActivityGroupChatBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnSend, @NonNull ImageButton btnSticker,
      @NonNull EditText etMessage, @NonNull RecyclerView rvMessages, @NonNull TextView tvGroupName,
      @NonNull TextView tvMemberCount, @NonNull TextView tvTypingIndicator) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.btnSend = btnSend;
    this.btnSticker = btnSticker;
    this.etMessage = etMessage;
    this.rvMessages = rvMessages;
    this.tvGroupName = tvGroupName;
    this.tvMemberCount = tvMemberCount;
    this.tvTypingIndicator = tvTypingIndicator;
  }

  /**
   * Returns the root bind() received, the same object on every call.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the XML root's layout_ attributes are not applied; pass a parent to the
   * three-argument form when those attributes matter.
   */
  @NonNull
  public static ActivityGroupChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False makes LayoutInflater return the inflated root, not the parent, and bind() has to
    // search from that root.
    View root = inflater.inflate(R.layout.activity_group_chat, parent, false);
    // Needs a non-null parent when true; a null parent here throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupChatBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSticker;
      ImageButton btnSticker = ViewBindings.findChildViewById(rootView, id);
      if (btnSticker == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvMemberCount;
      TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      // tvTypingIndicator is last in the order, so it is only checked once the eight earlier views
      // were found. With several views missing, the message names the earliest.
      id = R.id.tvTypingIndicator;
      TextView tvTypingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvTypingIndicator == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; a different root type throws ClassCastException even
      // though every child was found.
      return new ActivityGroupChatBinding((ConstraintLayout) rootView, btnBack, btnMore, btnSend,
          btnSticker, etMessage, rvMessages, tvGroupName, tvMemberCount, tvTypingIndicator);
    }
    // Builds the message from the id left by the failed lookup; for example, it ends in
    // id/tvMemberCount when the member count view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

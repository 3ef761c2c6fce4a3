/*
 * Gives the one-to-one chat screen typed access to its header, message list, typing line and input
 * row. inflate() builds R.layout.activity_chat and passes the root to bind(). bind() fetches the
 * ten children by id in a fixed order and throws, naming the first one that is absent. Only when
 * all are found does the private constructor store them. The fields never change afterwards, so a
 * caller may keep the binding and read them at any point after bind() returns.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.galrafen.ai.R;

/**
 * Binding for R.layout.activity_chat, the one-to-one chat screen, with a ConstraintLayout root
 * whose background the chat theme replaces. All ten child references are non-null once bind()
 * returns.
 */
public final class ActivityChatBinding implements ViewBinding {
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

  /**
   * Typed as the platform EditText, whose getText() Kotlin sees as a non-null Editable, so callers
   * can write etMessage.text.clear().
   */
  @NonNull
  public final EditText etMessage;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final TextView tvCharacterName;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTyping;

  /**
   * Private, so every instance comes through bind() and its null checks.
   */
  private ActivityChatBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnSend, @NonNull ImageButton btnSticker,
      @NonNull EditText etMessage, @NonNull ShapeableImageView ivAvatar,
      @NonNull RecyclerView rvMessages, @NonNull TextView tvCharacterName,
      @NonNull TextView tvStatus, @NonNull TextView tvTyping) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.btnSend = btnSend;
    this.btnSticker = btnSticker;
    this.etMessage = etMessage;
    this.ivAvatar = ivAvatar;
    this.rvMessages = rvMessages;
    this.tvCharacterName = tvCharacterName;
    this.tvStatus = tvStatus;
    this.tvTyping = tvTyping;
  }

  /**
   * bind() and the one-argument inflate() attach nothing to a window or parent, so the caller must
   * place this root itself.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root gets no layout params from a container, and nothing is attached.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater's return value the inflated root instead of the parent.
    // It also lets a given parent shape the root's layout params before the optional addView
    // below.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // A true flag with a null parent reaches parent.addView and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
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

      // The layout element with this id must be an EditText or a subclass; otherwise the
      // assignment from the generic findChildViewById fails with a ClassCastException.
      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      // bind() sets no adapter or layout manager on the list, so the caller must set both before
      // the RecyclerView shows any messages.
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.tvCharacterName;
      TextView tvCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTyping;
      TextView tvTyping = ViewBindings.findChildViewById(rootView, id);
      if (tvTyping == null) {
        break missingId;
      }

      // Reached only if all ten lookups succeeded; the cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new ActivityChatBinding((ConstraintLayout) rootView, btnBack, btnMore, btnSend,
          btnSticker, etMessage, ivAvatar, rvMessages, tvCharacterName, tvStatus, tvTyping);
    }
    // id still holds the lookup that failed, so getResourceName yields its package:id/name string;
    // for example, the name ends in id/tvTyping if the typing line is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

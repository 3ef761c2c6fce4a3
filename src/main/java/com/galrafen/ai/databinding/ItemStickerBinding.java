/*
 * Binds the item_sticker layout, a FrameLayout root holding a MaterialCardView and an ImageView,
 * to typed fields. inflate creates the layout and passes the root to bind. bind finds both
 * children by ID and throws a NullPointerException naming the first one that is missing.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.galrafen.ai.R;

public final class ItemStickerBinding implements ViewBinding {
  /**
   * bind casts its argument to FrameLayout, so the layout's top element must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView cardSticker;

  @NonNull
  public final ImageView ivSticker;

  private ItemStickerBinding(@NonNull FrameLayout rootView, @NonNull MaterialCardView cardSticker,
      @NonNull ImageView ivSticker) {
    this.rootView = rootView;
    this.cardSticker = cardSticker;
    this.ivSticker = ivSticker;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. With attachToParent true the view is added by
    // addView, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block with id set to the missing child. For
    // example, an absent cardSticker skips the ivSticker lookup.
    missingId: {
      id = R.id.cardSticker;
      MaterialCardView cardSticker = ViewBindings.findChildViewById(rootView, id);
      if (cardSticker == null) {
        break missingId;
      }

      id = R.id.ivSticker;
      ImageView ivSticker = ViewBindings.findChildViewById(rootView, id);
      if (ivSticker == null) {
        break missingId;
      }

      return new ItemStickerBinding((FrameLayout) rootView, cardSticker, ivSticker);
    }
    // The ID is converted to its resource name, so the exception message names the view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one diary entry card rooted at a MaterialCardView, holding a LinearLayout container and
 * seven text views. inflate inflates R.layout.item_diary and hands the root to bind, which
 * resolves the eight ids in field order and throws on the first one absent. The private
 * constructor just stores what bind found, so every field of a returned binding is non-null and
 * fixed to that card.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.galrafen.ai.R;

public final class ItemDiaryBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot typed as MaterialCardView, so card styling is reachable
   * without a cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * A container held separately from tvInsights; the binding only records both views and sets
   * nothing on either.
   */
  @NonNull
  public final LinearLayout layoutInsights;

  @NonNull
  public final TextView tvConversationCount;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvEmotionalHighlight;

  @NonNull
  public final TextView tvGrowthReflection;

  @NonNull
  public final TextView tvInsights;

  @NonNull
  public final TextView tvLookingForward;

  @NonNull
  public final TextView tvRelationshipChange;

  private ItemDiaryBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout layoutInsights, @NonNull TextView tvConversationCount,
      @NonNull TextView tvDate, @NonNull TextView tvEmotionalHighlight,
      @NonNull TextView tvGrowthReflection, @NonNull TextView tvInsights,
      @NonNull TextView tvLookingForward, @NonNull TextView tvRelationshipChange) {
    this.rootView = rootView;
    this.layoutInsights = layoutInsights;
    this.tvConversationCount = tvConversationCount;
    this.tvDate = tvDate;
    this.tvEmotionalHighlight = tvEmotionalHighlight;
    this.tvGrowthReflection = tvGrowthReflection;
    this.tvInsights = tvInsights;
    this.tvLookingForward = tvLookingForward;
    this.tvRelationshipChange = tvRelationshipChange;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiaryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the card's layout_ attributes go unresolved and the card is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the card itself is returned; attaching through addView
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_diary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiaryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // If only tvLookingForward were missing, six lookups would succeed, id would end at
      // R.id.tvLookingForward and tvRelationshipChange would never be checked.
      id = R.id.layoutInsights;
      LinearLayout layoutInsights = ViewBindings.findChildViewById(rootView, id);
      if (layoutInsights == null) {
        break missingId;
      }

      id = R.id.tvConversationCount;
      TextView tvConversationCount = ViewBindings.findChildViewById(rootView, id);
      if (tvConversationCount == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvEmotionalHighlight;
      TextView tvEmotionalHighlight = ViewBindings.findChildViewById(rootView, id);
      if (tvEmotionalHighlight == null) {
        break missingId;
      }

      id = R.id.tvGrowthReflection;
      TextView tvGrowthReflection = ViewBindings.findChildViewById(rootView, id);
      if (tvGrowthReflection == null) {
        break missingId;
      }

      id = R.id.tvInsights;
      TextView tvInsights = ViewBindings.findChildViewById(rootView, id);
      if (tvInsights == null) {
        break missingId;
      }

      id = R.id.tvLookingForward;
      TextView tvLookingForward = ViewBindings.findChildViewById(rootView, id);
      if (tvLookingForward == null) {
        break missingId;
      }

      id = R.id.tvRelationshipChange;
      TextView tvRelationshipChange = ViewBindings.findChildViewById(rootView, id);
      if (tvRelationshipChange == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the cast throws ClassCastException if
      // rootView is not a MaterialCardView.
      return new ItemDiaryBinding((MaterialCardView) rootView, layoutInsights, tvConversationCount,
          tvDate, tvEmotionalHighlight, tvGrowthReflection, tvInsights, tvLookingForward,
          tvRelationshipChange);
    }
    // Builds the message from the full resource name of the failed id, so it points at the exact
    // view absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the character list layout, a ConstraintLayout root holding one RecyclerView: inflate
 * inflates R.layout.fragment_character_list and passes the root to bind, which finds the list or
 * throws.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galrafen.ai.R;

public final class FragmentCharacterListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvCharacters;

  private FragmentCharacterListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvCharacters) {
    this.rootView = rootView;
    this.rvCharacters = rvCharacters;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCharacterListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCharacterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view to parent separately, so the result is
    // the layout root rather than parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_character_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCharacterListBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup skip the return and fall through to the error path,
    // with id still set to R.id.rvCharacters.
    missingId: {
      id = R.id.rvCharacters;
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout.
      return new FragmentCharacterListBinding((ConstraintLayout) rootView, rvCharacters);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_create_group layout. inflate builds the view tree, and bind looks up the
 * group-name field, the RecyclerView and the count label by id, constructing the binding only when
 * all three are found. A missing view ends in a NullPointerException carrying that id's resource
 * name, and a root that is not a LinearLayout fails the cast in bind.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.galrafen.ai.R;

public final class DialogCreateGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etGroupName;

  @NonNull
  public final RecyclerView rvCharacters;

  @NonNull
  public final TextView tvSelectedCount;

  private DialogCreateGroupBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etGroupName, @NonNull RecyclerView rvCharacters,
      @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.etGroupName = etGroupName;
    this.rvCharacters = rvCharacters;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attachment happens on the next lines, which
    // need a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_create_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateGroupBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    // Views are checked in the order etGroupName, rvCharacters, tvSelectedCount. If only
    // rvCharacters is absent, id holds R.id.rvCharacters at the break and tvSelectedCount is never
    // looked up.
    missingId: {
      id = R.id.etGroupName;
      TextInputEditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.rvCharacters;
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      id = R.id.tvSelectedCount;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      return new DialogCreateGroupBinding((LinearLayout) rootView, etGroupName, rvCharacters,
          tvSelectedCount);
    }
    // getResourceName gives the readable name of the failing id and throws if the id is not in
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_sticker_picker layout to a LinearLayout root plus an ImageButton, two
 * MaterialButtons and a RecyclerView. inflate creates the view tree without attaching it through
 * the inflater, optionally adds it to parent, then hands it to bind. bind resolves each view by id
 * and builds the binding only if every lookup succeeds. Any absent id raises a
 * NullPointerException naming that id, so a returned binding never holds a null field.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.galrafen.ai.R;

public final class DialogStickerPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnSelectImage;

  @NonNull
  public final MaterialButton btnTakePhoto;

  @NonNull
  public final RecyclerView rvStickers;

  private DialogStickerPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnClose, @NonNull MaterialButton btnSelectImage,
      @NonNull MaterialButton btnTakePhoto, @NonNull RecyclerView rvStickers) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSelectImage = btnSelectImage;
    this.btnTakePhoto = btnTakePhoto;
    this.rvStickers = rvStickers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStickerPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_* attributes have no parent to produce LayoutParams
    // from, and the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStickerPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_sticker_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStickerPickerBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btnClose;
      // Declared as ImageButton while the next two are MaterialButton; a view of another class
      // under this id fails with ClassCastException instead of the missing-view path.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSelectImage;
      MaterialButton btnSelectImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectImage == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      MaterialButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.rvStickers;
      RecyclerView rvStickers = ViewBindings.findChildViewById(rootView, id);
      if (rvStickers == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws here
      // even after all four children were found.
      return new DialogStickerPickerBinding((LinearLayout) rootView, btnClose, btnSelectImage,
          btnTakePhoto, rvStickers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps one inflated copy of the theme settings dialog layout, whose root is a ScrollView, and
 * keeps typed references to its upload button, theme chips and chip group, text colour radio
 * buttons and group, two opacity sliders and their text views. An instance comes from inflate,
 * which inflates R.layout.dialog_theme_settings and hands the root to bind, or from bind called
 * directly on a view already inflated from that layout. bind resolves all sixteen ids once, in
 * field order, and throws on the first one it cannot find, so every reference in a returned
 * binding is set. The references are final and stay tied to the view tree they were found in.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;
import com.galrafen.ai.R;

public final class DialogThemeSettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its ScrollView type, so callers need no cast to
   * reach scroll behaviour.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnUploadBackground;

  @NonNull
  public final Chip chipCustom;

  @NonNull
  public final Chip chipDefault;

  @NonNull
  public final ChipGroup chipGroupTheme;

  @NonNull
  public final Chip chipOcean;

  @NonNull
  public final Chip chipSakura;

  @NonNull
  public final Chip chipStarryNight;

  @NonNull
  public final Chip chipSunset;

  @NonNull
  public final RadioButton radioAuto;

  @NonNull
  public final RadioButton radioDark;

  @NonNull
  public final RadioGroup radioGroupTextColor;

  @NonNull
  public final RadioButton radioLight;

  @NonNull
  public final Slider sliderBackgroundOpacity;

  @NonNull
  public final Slider sliderBubbleOpacity;

  @NonNull
  public final TextView tvBackgroundOpacity;

  @NonNull
  public final TextView tvBubbleOpacity;

  private DialogThemeSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnUploadBackground, @NonNull Chip chipCustom,
      @NonNull Chip chipDefault, @NonNull ChipGroup chipGroupTheme, @NonNull Chip chipOcean,
      @NonNull Chip chipSakura, @NonNull Chip chipStarryNight, @NonNull Chip chipSunset,
      @NonNull RadioButton radioAuto, @NonNull RadioButton radioDark,
      @NonNull RadioGroup radioGroupTextColor, @NonNull RadioButton radioLight,
      @NonNull Slider sliderBackgroundOpacity, @NonNull Slider sliderBubbleOpacity,
      @NonNull TextView tvBackgroundOpacity, @NonNull TextView tvBubbleOpacity) {
    this.rootView = rootView;
    this.btnUploadBackground = btnUploadBackground;
    this.chipCustom = chipCustom;
    this.chipDefault = chipDefault;
    this.chipGroupTheme = chipGroupTheme;
    this.chipOcean = chipOcean;
    this.chipSakura = chipSakura;
    this.chipStarryNight = chipStarryNight;
    this.chipSunset = chipSunset;
    this.radioAuto = radioAuto;
    this.radioDark = radioDark;
    this.radioGroupTextColor = radioGroupTextColor;
    this.radioLight = radioLight;
    this.sliderBackgroundOpacity = sliderBackgroundOpacity;
    this.sliderBubbleOpacity = sliderBubbleOpacity;
    this.tvBackgroundOpacity = tvBackgroundOpacity;
    this.tvBubbleOpacity = tvBubbleOpacity;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogThemeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root element's layout_width and layout_height attributes have nothing to
    // resolve against, and the view is not attached; the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogThemeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below, so the inflater returns
    // the layout's own root instead of parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.dialog_theme_settings, parent, false);
    // attachToParent true requires a non-null parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * For example, if the layout lacks chipOcean, the first four lookups succeed, id is left as
   * R.id.chipOcean, the remaining eleven lookups are never made, and the exception names
   * chipOcean.
   */
  @NonNull
  public static DialogThemeSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btnUploadBackground;
      // findChildViewById searches below rootView, not rootView itself, and returns null rather
      // than throwing when the id is absent; a view of another type under this id fails with
      // ClassCastException at the assignment instead.
      MaterialButton btnUploadBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadBackground == null) {
        break missingId;
      }

      id = R.id.chipCustom;
      Chip chipCustom = ViewBindings.findChildViewById(rootView, id);
      if (chipCustom == null) {
        break missingId;
      }

      id = R.id.chipDefault;
      Chip chipDefault = ViewBindings.findChildViewById(rootView, id);
      if (chipDefault == null) {
        break missingId;
      }

      id = R.id.chipGroupTheme;
      ChipGroup chipGroupTheme = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupTheme == null) {
        break missingId;
      }

      id = R.id.chipOcean;
      Chip chipOcean = ViewBindings.findChildViewById(rootView, id);
      if (chipOcean == null) {
        break missingId;
      }

      id = R.id.chipSakura;
      Chip chipSakura = ViewBindings.findChildViewById(rootView, id);
      if (chipSakura == null) {
        break missingId;
      }

      id = R.id.chipStarryNight;
      Chip chipStarryNight = ViewBindings.findChildViewById(rootView, id);
      if (chipStarryNight == null) {
        break missingId;
      }

      id = R.id.chipSunset;
      Chip chipSunset = ViewBindings.findChildViewById(rootView, id);
      if (chipSunset == null) {
        break missingId;
      }

      id = R.id.radioAuto;
      RadioButton radioAuto = ViewBindings.findChildViewById(rootView, id);
      if (radioAuto == null) {
        break missingId;
      }

      id = R.id.radioDark;
      RadioButton radioDark = ViewBindings.findChildViewById(rootView, id);
      if (radioDark == null) {
        break missingId;
      }

      id = R.id.radioGroupTextColor;
      RadioGroup radioGroupTextColor = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupTextColor == null) {
        break missingId;
      }

      id = R.id.radioLight;
      RadioButton radioLight = ViewBindings.findChildViewById(rootView, id);
      if (radioLight == null) {
        break missingId;
      }

      id = R.id.sliderBackgroundOpacity;
      Slider sliderBackgroundOpacity = ViewBindings.findChildViewById(rootView, id);
      if (sliderBackgroundOpacity == null) {
        break missingId;
      }

      id = R.id.sliderBubbleOpacity;
      Slider sliderBubbleOpacity = ViewBindings.findChildViewById(rootView, id);
      if (sliderBubbleOpacity == null) {
        break missingId;
      }

      id = R.id.tvBackgroundOpacity;
      TextView tvBackgroundOpacity = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundOpacity == null) {
        break missingId;
      }

      id = R.id.tvBubbleOpacity;
      TextView tvBubbleOpacity = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleOpacity == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new DialogThemeSettingsBinding((ScrollView) rootView, btnUploadBackground, chipCustom,
          chipDefault, chipGroupTheme, chipOcean, chipSakura, chipStarryNight, chipSunset,
          radioAuto, radioDark, radioGroupTextColor, radioLight, sliderBackgroundOpacity,
          sliderBubbleOpacity, tvBackgroundOpacity, tvBubbleOpacity);
    }
    // id still holds the value from the failed lookup, and getResourceName turns it into the full
    // package:type/entry name, such as one ending in id/chipOcean.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

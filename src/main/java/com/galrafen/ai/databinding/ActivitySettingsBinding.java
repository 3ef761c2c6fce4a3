/*
 * Binds the activity_settings layout to typed view references. inflate builds the view tree from
 * the layout resource and hands its root to bind. bind looks up every required child by id and
 * calls the private constructor only when all of them are found. The resulting object keeps the
 * root ConstraintLayout and one final reference per view, so callers reach widgets through fields
 * instead of repeated id lookups. A missing id stops binding with an exception that names it, so a
 * partly filled binding is never returned.
 */
package com.galrafen.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.galrafen.ai.R;

/**
 * Implements the ViewBinding contract through getRoot. The constructor is private, so instances
 * come only from bind, and every field is non-null whenever an instance exists.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the view it receives to that class; kept private
   * and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and assigned once, in the constructor, from the lookup in bind that
   * uses the R.id of the same name.
   */
  @NonNull
  public final ImageButton btnBack;

  /**
   * The four btnProvider buttons and toggleGroupProvider are each found independently by id; this
   * class does not link them to one another.
   */
  @NonNull
  public final MaterialButton btnProviderDeepSeek;

  @NonNull
  public final MaterialButton btnProviderDeepSeekReasoner;

  @NonNull
  public final MaterialButton btnProviderMimo;

  @NonNull
  public final MaterialButton btnProviderSpikey;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final TextInputEditText etApiEndpoint;

  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final TextInputEditText etModel;

  @NonNull
  public final TextInputEditText etWeatherApiKey;

  @NonNull
  public final LinearLayout layoutCustomConfig;

  @NonNull
  public final LinearLayout layoutProactiveInterval;

  @NonNull
  public final Slider sliderProactiveInterval;

  @NonNull
  public final Slider sliderStickerFrequency;

  @NonNull
  public final SwitchMaterial switchDualStageThinking;

  @NonNull
  public final SwitchMaterial switchMemoryCompression;

  @NonNull
  public final SwitchMaterial switchNotification;

  @NonNull
  public final SwitchMaterial switchOfflineSearch;

  @NonNull
  public final SwitchMaterial switchProactiveChat;

  @NonNull
  public final SwitchMaterial switchProactiveMessage;

  @NonNull
  public final SwitchMaterial switchWebSearch;

  @NonNull
  public final MaterialButtonToggleGroup toggleGroupProvider;

  /**
   * Typed as plain View, so its lookup accepts a view of any class that carries this id.
   */
  @NonNull
  public final View topBarBg;

  @NonNull
  public final TextView tvProactiveInterval;

  @NonNull
  public final TextView tvProviderHint;

  @NonNull
  public final TextView tvStickerFrequency;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, and only after each lookup returned non-null. Parameters follow field
   * order, so adding a view means changing the field, this list, the assignments and the bind call
   * together.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnProviderDeepSeek,
      @NonNull MaterialButton btnProviderDeepSeekReasoner, @NonNull MaterialButton btnProviderMimo,
      @NonNull MaterialButton btnProviderSpikey, @NonNull Button btnSave,
      @NonNull TextInputEditText etApiEndpoint, @NonNull TextInputEditText etApiKey,
      @NonNull TextInputEditText etModel, @NonNull TextInputEditText etWeatherApiKey,
      @NonNull LinearLayout layoutCustomConfig, @NonNull LinearLayout layoutProactiveInterval,
      @NonNull Slider sliderProactiveInterval, @NonNull Slider sliderStickerFrequency,
      @NonNull SwitchMaterial switchDualStageThinking,
      @NonNull SwitchMaterial switchMemoryCompression, @NonNull SwitchMaterial switchNotification,
      @NonNull SwitchMaterial switchOfflineSearch, @NonNull SwitchMaterial switchProactiveChat,
      @NonNull SwitchMaterial switchProactiveMessage, @NonNull SwitchMaterial switchWebSearch,
      @NonNull MaterialButtonToggleGroup toggleGroupProvider, @NonNull View topBarBg,
      @NonNull TextView tvProactiveInterval, @NonNull TextView tvProviderHint,
      @NonNull TextView tvStickerFrequency, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnProviderDeepSeek = btnProviderDeepSeek;
    this.btnProviderDeepSeekReasoner = btnProviderDeepSeekReasoner;
    this.btnProviderMimo = btnProviderMimo;
    this.btnProviderSpikey = btnProviderSpikey;
    this.btnSave = btnSave;
    this.etApiEndpoint = etApiEndpoint;
    this.etApiKey = etApiKey;
    this.etModel = etModel;
    this.etWeatherApiKey = etWeatherApiKey;
    this.layoutCustomConfig = layoutCustomConfig;
    this.layoutProactiveInterval = layoutProactiveInterval;
    this.sliderProactiveInterval = sliderProactiveInterval;
    this.sliderStickerFrequency = sliderStickerFrequency;
    this.switchDualStageThinking = switchDualStageThinking;
    this.switchMemoryCompression = switchMemoryCompression;
    this.switchNotification = switchNotification;
    this.switchOfflineSearch = switchOfflineSearch;
    this.switchProactiveChat = switchProactiveChat;
    this.switchProactiveMessage = switchProactiveMessage;
    this.switchWebSearch = switchWebSearch;
    this.toggleGroupProvider = toggleGroupProvider;
    this.topBarBg = topBarBg;
    this.tvProactiveInterval = tvProactiveInterval;
    this.tvProviderHint = tvProviderHint;
    this.tvStickerFrequency = tvStickerFrequency;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attachment is done by hand here, and this is the only place parent is dereferenced, so
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout lacking any required id fails at this call with the exception raised by bind.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id.
    int id;
    // The labeled block sends every failed lookup to one shared error path. id is set before each
    // lookup, so at a break it holds the failing id. For example, if btnBack is found but
    // btnProviderDeepSeek is not, id equals R.id.btnProviderDeepSeek when control reaches the
    // throw, and the later ids are never checked.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when none matches. The result is cast to the declared local type, so a view of the wrong
      // class throws ClassCastException here instead of taking the missing-view path.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnProviderDeepSeek;
      MaterialButton btnProviderDeepSeek = ViewBindings.findChildViewById(rootView, id);
      if (btnProviderDeepSeek == null) {
        break missingId;
      }

      id = R.id.btnProviderDeepSeekReasoner;
      MaterialButton btnProviderDeepSeekReasoner = ViewBindings.findChildViewById(rootView, id);
      if (btnProviderDeepSeekReasoner == null) {
        break missingId;
      }

      id = R.id.btnProviderMimo;
      MaterialButton btnProviderMimo = ViewBindings.findChildViewById(rootView, id);
      if (btnProviderMimo == null) {
        break missingId;
      }

      id = R.id.btnProviderSpikey;
      MaterialButton btnProviderSpikey = ViewBindings.findChildViewById(rootView, id);
      if (btnProviderSpikey == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etApiEndpoint;
      TextInputEditText etApiEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (etApiEndpoint == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etModel;
      TextInputEditText etModel = ViewBindings.findChildViewById(rootView, id);
      if (etModel == null) {
        break missingId;
      }

      id = R.id.etWeatherApiKey;
      TextInputEditText etWeatherApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etWeatherApiKey == null) {
        break missingId;
      }

      id = R.id.layoutCustomConfig;
      LinearLayout layoutCustomConfig = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomConfig == null) {
        break missingId;
      }

      id = R.id.layoutProactiveInterval;
      LinearLayout layoutProactiveInterval = ViewBindings.findChildViewById(rootView, id);
      if (layoutProactiveInterval == null) {
        break missingId;
      }

      id = R.id.sliderProactiveInterval;
      Slider sliderProactiveInterval = ViewBindings.findChildViewById(rootView, id);
      if (sliderProactiveInterval == null) {
        break missingId;
      }

      id = R.id.sliderStickerFrequency;
      Slider sliderStickerFrequency = ViewBindings.findChildViewById(rootView, id);
      if (sliderStickerFrequency == null) {
        break missingId;
      }

      id = R.id.switchDualStageThinking;
      SwitchMaterial switchDualStageThinking = ViewBindings.findChildViewById(rootView, id);
      if (switchDualStageThinking == null) {
        break missingId;
      }

      id = R.id.switchMemoryCompression;
      SwitchMaterial switchMemoryCompression = ViewBindings.findChildViewById(rootView, id);
      if (switchMemoryCompression == null) {
        break missingId;
      }

      id = R.id.switchNotification;
      SwitchMaterial switchNotification = ViewBindings.findChildViewById(rootView, id);
      if (switchNotification == null) {
        break missingId;
      }

      id = R.id.switchOfflineSearch;
      SwitchMaterial switchOfflineSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchOfflineSearch == null) {
        break missingId;
      }

      id = R.id.switchProactiveChat;
      SwitchMaterial switchProactiveChat = ViewBindings.findChildViewById(rootView, id);
      if (switchProactiveChat == null) {
        break missingId;
      }

      id = R.id.switchProactiveMessage;
      SwitchMaterial switchProactiveMessage = ViewBindings.findChildViewById(rootView, id);
      if (switchProactiveMessage == null) {
        break missingId;
      }

      id = R.id.switchWebSearch;
      SwitchMaterial switchWebSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchWebSearch == null) {
        break missingId;
      }

      id = R.id.toggleGroupProvider;
      MaterialButtonToggleGroup toggleGroupProvider = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroupProvider == null) {
        break missingId;
      }

      id = R.id.topBarBg;
      View topBarBg = ViewBindings.findChildViewById(rootView, id);
      if (topBarBg == null) {
        break missingId;
      }

      id = R.id.tvProactiveInterval;
      TextView tvProactiveInterval = ViewBindings.findChildViewById(rootView, id);
      if (tvProactiveInterval == null) {
        break missingId;
      }

      id = R.id.tvProviderHint;
      TextView tvProviderHint = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderHint == null) {
        break missingId;
      }

      id = R.id.tvStickerFrequency;
      TextView tvStickerFrequency = ViewBindings.findChildViewById(rootView, id);
      if (tvStickerFrequency == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast keeps the root's type in line with the
      // rootView field.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, btnBack,
          btnProviderDeepSeek, btnProviderDeepSeekReasoner, btnProviderMimo, btnProviderSpikey,
          btnSave, etApiEndpoint, etApiKey, etModel, etWeatherApiKey, layoutCustomConfig,
          layoutProactiveInterval, sliderProactiveInterval, sliderStickerFrequency,
          switchDualStageThinking, switchMemoryCompression, switchNotification,
          switchOfflineSearch, switchProactiveChat, switchProactiveMessage, switchWebSearch,
          toggleGroupProvider, topBarBg, tvProactiveInterval, tvProviderHint, tvStickerFrequency,
          tvTitle);
    }
    // Turns the numeric id into its full resource name (package:id/entry) so the message
    // identifies the view; this call itself throws if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

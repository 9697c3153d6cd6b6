/*
 * Lets the user choose a widget look: a row of fixed theme items, a row of icon-set items, and two
 * color boxes that open a color picker dialog. Call setConfig, setDefaultConfig, setNightMode and
 * setCompactMode before bindViews, because bindViews finds the views and draws both rows from
 * those values. applyThemeConfig writes the chosen theme into config and needs the boxes that
 * bindViews found. A theme click rewrites config, redraws both rows and dispatches themePicker. An
 * icon click switches to THEME_CUSTOM, redraws, and dispatches iconPicker. The currentTheme and
 * selectedIcon fields decide which items show as activated.
 */
package yo.widget;

import app.device.ContextUtils;
import app.device.DrawableUtils;
import app.device.ThemeColors;
import views.ViewGroupUtils;
import ui.ViewUtils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.util.List;

import yo.app.AppResources;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;
import rs.lib.mp.event.Signal;
import i18n.Strings;

public class WidgetAppearanceEditor {
  /**
   * Both boxes are found in bindViews and stay null before it, so setBackgroundColor, setTextColor
   * and applyThemeConfig need bindViews first.
   */
  private ColorBoxTextView backgroundBox;
  private ColorBoxTextView textBox;
  /**
   * Dispatches the icon key ("shape", "color" or "colorBright") after an icon item click;
   * themePicker dispatches the theme after a theme click.
   */
  public Signal<String> iconPicker = new Signal();
  public Signal<WidgetConfig.ThemeType> themePicker = new Signal();
  /**
   * The config being edited: applyThemeConfig writes it and openColorPicker reads its colors;
   * defaultConfig is read only by bindViews, for the starting theme and box colors.
   */
  private WidgetConfig config;
  private final Activity activity;
  /**
   * Counts only under THEME_CUSTOM, where populateIconColors activates the item with this key.
   */
  private String selectedIcon = "shape";
  /**
   * THEME_DARK until bindViews replaces it with defaultConfig.theme.
   */
  private WidgetConfig.ThemeType currentTheme;
  private boolean nightMode;
  private WidgetConfig defaultConfig;
  /**
   * Read by populateThemes, so it must be set before bindViews to take effect on the first draw.
   */
  private boolean compactMode;

  public WidgetAppearanceEditor(Activity activity) {
    this.currentTheme = WidgetConfig.ThemeType.THEME_DARK;
    this.activity = activity;
  }

  /**
   * The id is the clicked box's view id: background_color selects config.backgroundColor, and any
   * other id selects textColor.
   */
  private void openColorPicker(int id) {
    int color;
    if (id == AppResources.id.background_color) {
      color = this.config.backgroundColor;
    } else {
      color = this.config.textColor;
    }
    // The box id becomes the dialog id. OR-ing 0xff000000 forces full alpha to match the hidden
    // alpha slider, so 0x00336699 opens as 0xff336699. The activity must be a FragmentActivity, or
    // the cast fails.
    ColorPickerDialog
      .newBuilder()
      .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
      .setShowAlphaSlider(false)
      .setDialogId(id)
      .setColor(0xff000000 | color)
      .show((FragmentActivity) this.activity);
  }

  /**
   * Rebinds every theme item from scratch, so it can be called again after each change. Each item
   * must be a ViewGroup with content_container, text and icon children, and an unknown item id
   * throws Error.
   */
  private void populateThemes() {
    ViewGroup themes = this.activity.findViewById(AppResources.id.predefined_themes);
    List<View> items = ViewGroupUtils.getChildren(themes);
    // The device item lives outside predefined_themes and is only bound on API 31+, matching
    // bindViews hiding its container on older versions.
    if (Build.VERSION.SDK_INT >= 31) {
      View deviceThemeItem = this.activity.findViewById(AppResources.id.device_theme_item);
      items.add(deviceThemeItem);
    }
    for (int i = 0; i < items.size(); i++) {
      ViewGroup item = (ViewGroup) items.get(i);
      View contentContainer = item.findViewById(AppResources.id.content_container);
      // Reset to the plain background on each pass; the light and device branches replace it
      // below.
      contentContainer.setBackgroundResource(AppResources.drawable.widget_theme_background);
      item.setOnFocusChangeListener(
        (View v, boolean hasFocus) -> {
          WidgetAppearanceEditor.onThemeItemFocus(item, v, hasFocus);
        }
      );
      TextView text = item.findViewById(AppResources.id.text);
      // A sample 5-degree reading shows what the text looks like; compact mode hides it.
      text.setText(WeatherUtil.formatTemperature(5f, false, true));
      ViewUtils.setVisible(text, !this.compactMode);
      // -1 is opaque white, the default for the dark items; the light and device branches override
      // it.
      text.setTextColor(-1);
      ImageView icon = item.findViewById(AppResources.id.icon);
      WidgetConfig.ThemeType theme;
      int itemId = item.getId();
      if (itemId == AppResources.id.dark_theme_item) {
        theme = WidgetConfig.ThemeType.THEME_DARK;
        // Tinted like the shape icon set that applyThemeConfig gives THEME_DARK; the
        // dark-with-color item keeps its icon untinted.
        ImageViewCompat.setImageTintList(
          icon,
          ColorStateList.valueOf(
            ContextCompat.getColor(this.activity, AppResources.color.weather_icon_shape_tint)
          )
        );
      } else if (itemId == AppResources.id.dark_with_color_theme_item) {
        theme = WidgetConfig.ThemeType.THEME_DARK_COLOR;
      } else if (itemId == AppResources.id.light_theme_item) {
        theme = WidgetConfig.ThemeType.THEME_LIGHT;
        contentContainer.setBackground(
          DrawableUtils.getTintedDrawable(this.activity, AppResources.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6"))
        );
        // The same value applyThemeConfig stores as the light theme's textColor.
        text.setTextColor(-13619152);
      } else if (itemId == AppResources.id.device_theme_item) {
        theme = WidgetConfig.ThemeType.THEME_DEVICE;
        // Only textColor of the three attributes is used; the background comes from the dynamic
        // color resource instead.
        ThemeColors themeColors = ContextUtils.obtainStyledAttrs(
          this.activity,
          android.R.style.Theme_DeviceDefault_DayNight,
          new int[]{
            android.R.attr.colorAccent,
            android.R.attr.colorBackground,
            android.R.attr.textColorPrimary
          }
        );
        int background = this.activity.getResources().getColor(AppResources.color.dynamic_background_color);
        contentContainer.setBackground(
          DrawableUtils.getTintedDrawable(this.activity, AppResources.drawable.widget_theme_background, background)
        );
        int color = themeColors.textColor;
        // In night mode the day text color is swapped for the one resolved under a night
        // configuration.
        if (this.nightMode) {
          color = nightTextColor();
        }
        text.setTextColor(color);
      } else {
        throw new Error("NOT implemented");
      }
      item.setTag(theme.id);
      // Activated marks the current theme, while the focus listener drives selected, so the two
      // states never overwrite each other.
      item.setActivated(theme == this.currentTheme);
      // The lambda captures the theme resolved in this pass of the loop.
      item.setOnClickListener((View v) -> this.onThemeClick(theme, v));
      if (theme == WidgetConfig.ThemeType.THEME_DEVICE) {
        // The whole device row is clickable too and applies the same theme.
        View container = this.activity.findViewById(AppResources.id.device_theme_container);
        container.setOnClickListener((View v) -> this.onDeviceThemeContainerClick(theme, v));
      }
    }
  }

  /**
   * Moving to THEME_CUSTOM carries over the icon of the previous fixed theme: dark gives "shape",
   * light gives "color", and others keep selectedIcon. This check must run before
   * applyThemeConfig, which overwrites currentTheme. The rows are then redrawn, and listeners get
   * the theme last.
   */
  private void applyTheme(WidgetConfig.ThemeType theme) {
    if (theme == WidgetConfig.ThemeType.THEME_CUSTOM) {
      if (this.currentTheme == WidgetConfig.ThemeType.THEME_DARK) {
        this.setSelectedIcon("shape");
      } else if (this.currentTheme == WidgetConfig.ThemeType.THEME_LIGHT) {
        this.setSelectedIcon("color");
      }
    }
    this.applyThemeConfig(theme);
    this.populateThemes();
    this.populateIconColors();
    this.themePicker.dispatch(theme);
  }

  private void onBackgroundBoxClick(View view) {
    this.openColorPicker(view.getId());
  }

  private void onTextBoxClick(View view) {
    this.openColorPicker(view.getId());
  }

  /**
   * Selected mirrors focus only; activated holds the choice.
   */
  private static void onIconItemFocus(ViewGroup root, View view, boolean hasFocus) {
    root.setSelected(hasFocus);
  }

  private void onIconItemClick(ViewGroup root, View view) {
    // The tag set in populateIconColors gives the icon key.
    this.selectedIcon = (String)root.getTag();
    if (this.currentTheme != WidgetConfig.ThemeType.THEME_CUSTOM) {
      // THEME_CUSTOM has no case in applyThemeConfig, so only the boxes and theme fields change.
      // The theme row is redrawn so that no fixed theme stays activated.
      this.applyThemeConfig(WidgetConfig.ThemeType.THEME_CUSTOM);
      this.populateThemes();
    }
    this.populateIconColors();
    this.iconPicker.dispatch(this.selectedIcon);
  }

  private static void onThemeItemFocus(ViewGroup root, View view, boolean hasFocus) {
    root.setSelected(hasFocus);
  }

  private void onThemeClick(WidgetConfig.ThemeType type, View view) {
    this.applyTheme(type);
  }

  private void onDeviceThemeContainerClick(WidgetConfig.ThemeType type, View view) {
    this.applyTheme(type);
  }

  /**
   * Every child of icon_colors_items must be a ViewGroup with one of the three known ids, or Error
   * is thrown. It rebinds listeners, tags and activated state on each call.
   */
  public void populateIconColors() {
    ViewGroup iconItems = this.activity.findViewById(AppResources.id.icon_colors_items);
    for (int i = 0; i < iconItems.getChildCount(); i++) {
      ViewGroup iconFrame = (ViewGroup)iconItems.getChildAt(i);
      View contentContainer = iconFrame.findViewById(AppResources.id.content_container);
      iconFrame.setOnFocusChangeListener(
        (View v, boolean hasFocus) -> {
          WidgetAppearanceEditor.onIconItemFocus(iconFrame, v, hasFocus);
        }
      );
      ImageView icon = iconFrame.findViewById(AppResources.id.icon);
      String iconName;
      int iconItem = iconFrame.getId();
      if (iconItem == AppResources.id.shape_icon_item) {
        iconName = "shape";
        ImageViewCompat.setImageTintList(
          icon,
          ColorStateList.valueOf(ContextCompat.getColor(this.activity, AppResources.color.weather_icon_shape_tint))
        );
        contentContainer.setBackgroundResource(AppResources.drawable.widget_theme_background);
      } else if (iconItem == AppResources.id.color_icon_item) {
        iconName = "color";
        // The two color icon sets sit on a white-tinted background, while the shape item keeps the
        // plain one.
        contentContainer.setBackground(DrawableUtils.getTintedDrawable(this.activity, AppResources.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
      } else if (iconItem == AppResources.id.color_bright_icon_item) {
        iconName = "colorBright";
        contentContainer.setBackground(DrawableUtils.getTintedDrawable(this.activity, AppResources.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
        // Only the bright item swaps its image.
        icon.setImageResource(AppResources.drawable.weather_icons_color_bright_large_10);
      } else {
        throw new Error("NOT implemented");
      }
      iconFrame.setTag(iconName);
      iconFrame.setOnClickListener((View v) -> this.onIconItemClick(iconFrame, v));
      // Under any fixed theme no icon item is activated, whatever selectedIcon holds.
      boolean isSelected = this.currentTheme == WidgetConfig.ThemeType.THEME_CUSTOM && iconName.equals(this.selectedIcon);
      iconFrame.setActivated(isSelected);
    }
  }

  /** The system theme's text color under night mode, read through a night configuration. */
  private int nightTextColor() {
    Configuration night = new Configuration(this.activity.getResources().getConfiguration());
    // Clears only the night bits and sets NIGHT_YES, keeping the other uiMode bits. A day
    // configuration therefore resolves night-qualified resources.
    night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
    // A configuration context resolves the attribute without changing the activity's own
    // configuration.
    return ContextUtils.obtainStyledAttrs(this.activity.createConfigurationContext(night),
      android.R.style.Theme_DeviceDefault_DayNight, new int[]{android.R.attr.textColorPrimary}).textColor;
  }

  /**
   * Compact mode, for the small widget kinds: the theme items show their colors and icon only,
   * without the sample temperature.
   */
  public void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  /** Drops the listeners of the icon and theme pickers. */
  public void dispose() {
    this.iconPicker.clear();
    this.themePicker.clear();
  }

  /**
   * Changes only the box swatch; config is left as is.
   */
  public void setBackgroundColor(int color) {
    this.backgroundBox.setBoxColor(color);
  }

  public void setTextColor(int color) {
    this.textBox.setBoxColor(color);
  }

  /**
   * The three fixed themes set opacity, both colors and the icon set, and DEVICE sets only the
   * icon set. THEME_CUSTOM matches no case and leaves config values untouched. The boxes then show
   * whatever config now holds.
   */
  public void applyThemeConfig(WidgetConfig.ThemeType theme) {
    switch (theme) {
      case THEME_LIGHT:
        // Light uses 0.6 opacity; both dark themes use 0.4.
        this.config.setOpacity(0.6f);
        this.config.backgroundColor = -1;
        this.config.textColor = -13619152;
        this.config.setIconSet("color");
        break;
      case THEME_DARK_COLOR:
        this.config.setOpacity(0.4f);
        this.config.backgroundColor = -16639698;
        this.config.textColor = -1;
        this.config.setIconSet("colorBright");
        break;
      case THEME_DARK:
        this.config.setOpacity(0.4f);
        this.config.backgroundColor = -16639698;
        this.config.textColor = -1;
        this.config.setIconSet("shape");
        break;
      case THEME_DEVICE:
        this.config.setIconSet("shape");
        break;
    }
    this.backgroundBox.setBoxColor(this.config.backgroundColor);
    this.textBox.setBoxColor(this.config.textColor);
    // On API below 31 this throws after the icon set and boxes were updated, but before
    // config.theme and currentTheme change.
    if (theme == WidgetConfig.ThemeType.THEME_DEVICE && Build.VERSION.SDK_INT < 31) {
      throw new IllegalArgumentException("Old devices can not have DEVICE theme");
    }
    this.config.theme = theme;
    this.currentTheme = theme;
  }

  /**
   * Drops only the iconPicker listeners; dispose also clears themePicker.
   */
  public void refreshIconPicker() {
    this.iconPicker.clear();
  }

  /**
   * Fixed themes map directly: light gives "color", dark gives "shape", and dark-with-color and
   * device give "colorBright". THEME_CUSTOM returns selectedIcon when it is "color" or
   * "colorBright", and "shape" otherwise, for example for an unknown key.
   */
  public String currentIconKey() {
    if (this.currentTheme == WidgetConfig.ThemeType.THEME_LIGHT) {
      return "color";
    } else if (this.currentTheme == WidgetConfig.ThemeType.THEME_DARK) {
      return "shape";
    } else if (this.currentTheme != WidgetConfig.ThemeType.THEME_DARK_COLOR && this.currentTheme != WidgetConfig.ThemeType.THEME_DEVICE) {
      if ("color".equals(this.selectedIcon)) {
        return "color";
      } else {
        return "colorBright".equals(this.selectedIcon) ? "colorBright" : "shape";
      }
    } else {
      return "colorBright";
    }
  }

  public WidgetConfig.ThemeType getCurrentTheme() {
    return this.currentTheme;
  }

  /**
   * Requires defaultConfig to be set. compactMode and nightMode must also be set already, since
   * they shape the first draw.
   */
  public void bindViews() {
    this.backgroundBox = this.activity.findViewById(AppResources.id.background_color);
    this.textBox = this.activity.findViewById(AppResources.id.text_color);
    this.backgroundBox.setText(Strings.get("Background color"));
    this.textBox.setText(Strings.get("Text color"));
    TextView deviceThemeText = this.activity.findViewById(AppResources.id.device_theme_title);
    deviceThemeText.setText(Strings.get("System theme"));
    this.backgroundBox.setOnClickListener((View view) -> this.onBackgroundBoxClick(view));
    this.textBox.setOnClickListener((View view) -> this.onTextBoxClick(view));
    // Set before populating so the right items start activated; the box colors also come from
    // defaultConfig, not from config.
    this.currentTheme = this.defaultConfig.theme;
    this.populateThemes();
    this.populateIconColors();
    this.backgroundBox.setBoxColor(this.defaultConfig.backgroundColor);
    this.textBox.setBoxColor(this.defaultConfig.textColor);
    View deviceThemeContainer = this.activity.findViewById(AppResources.id.device_theme_container);
    boolean supportedVersion = Build.VERSION.SDK_INT >= 31;
    ViewUtils.setVisible(deviceThemeContainer, supportedVersion);
  }

  /**
   * Redraws the icon row without changing the theme or dispatching iconPicker.
   */
  public void setSelectedIcon(String selectedIcon) {
    this.selectedIcon = selectedIcon;
    this.populateIconColors();
  }

  public void setConfig(WidgetConfig config) {
    this.config = config;
  }

  public void setNightMode(boolean nightMode) {
    this.nightMode = nightMode;
  }

  public void setDefaultConfig(WidgetConfig defaultConfig) {
    this.defaultConfig = defaultConfig;
  }
}

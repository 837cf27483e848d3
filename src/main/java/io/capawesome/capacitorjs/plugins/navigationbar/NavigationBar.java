/*
 * Applies the startup color, divider color and button style to the host activity's navigation bar,
 * and lets the style be changed later. Both entry points post their work to the UI thread, so they
 * return before anything changes on screen. Each looks up the window afresh through the plugin's
 * activity. Both funnel the style through applyStyle, which accepts only DARK or LIGHT. A bad
 * style read from the config is only logged, while a bad style from setStyle reaches the caller's
 * error callback.
 */
package io.capawesome.capacitorjs.plugins.navigationbar;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;

import io.capawesome.capacitorjs.plugins.navigationbar.classes.options.SetStyleOptions;
import io.capawesome.capacitorjs.plugins.navigationbar.interfaces.EmptyCallback;

public class NavigationBar {

    /** A dark bar: its buttons are drawn light. */
    public static final String STYLE_DARK = "DARK";
    /** A light bar: its buttons are drawn dark. */
    public static final String STYLE_LIGHT = "LIGHT";

    private final Plugin plugin;

    public NavigationBar(@NonNull Plugin plugin) {
        this.plugin = plugin;
    }

    public void applyConfig(@NonNull NavigationBarConfig config) {
        // The window may only be changed on the UI thread, so the whole body is queued there.
        plugin.getActivity().runOnUiThread(() -> {
            Window window = plugin.getActivity().getWindow();
            if (config.getColor() != null) {
                // Parsed as an Android color string, e.g. "#F5F5F5".
                window.setNavigationBarColor(Color.parseColor(config.getColor()));
            }
            // The divider color call exists only from Android P (API 28); on older versions the
            // configured divider color is silently ignored.
            if (config.getDividerColor() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(Color.parseColor(config.getDividerColor()));
            }
            if (config.getStyle() != null) {
                // Caught here so that an invalid style in the config does not undo or block the
                // colors already set above.
                try {
                    applyStyle(config.getStyle());
                } catch (Exception exception) {
                    Logger.error(NavigationBarPlugin.TAG, exception.getMessage(), exception);
                }
            }
        });
    }

    public void setStyle(@NonNull SetStyleOptions options, @NonNull EmptyCallback callback) {
        plugin.getActivity().runOnUiThread(() -> {
            try {
                applyStyle(options.getStyle());
                // success is reported only after the style has been applied on the UI thread.
                callback.success();
            } catch (Exception exception) {
                callback.error(exception);
            }
        });
    }

    private void applyStyle(@NonNull String style) throws Exception {
        // The check is case-sensitive, so "dark" is rejected; a null style also fails both equals
        // checks and is rejected.
        if (!STYLE_DARK.equals(style) && !STYLE_LIGHT.equals(style)) {
            throw new Exception("style must be " + STYLE_DARK + " or " + STYLE_LIGHT + ".");
        }
        Window window = plugin.getActivity().getWindow();
        // LIGHT sets the light appearance (dark buttons on a light bar), and DARK clears it.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(STYLE_LIGHT.equals(style));
    }
}

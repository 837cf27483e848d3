/*
 * Drives the NavigationBar plugin through the bridge, as the page would, and then reads the window
 * directly to see what changed. AppTest has already started the app, so load has applied the
 * startup config before each test. The tests cover that config, switching styles, and the
 * rejection of missing or unknown styles.
 */
package io.capawesome.capacitorjs.plugins.navigationbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.junit.Test;

import app.fenveria.co.za.AppTest;

public class NavigationBarPluginTest extends AppTest {

    /**
     * True when the bar is in light appearance, i.e. dark buttons, which is what the LIGHT style
     * sets.
     */
    private boolean lightButtons() {
        Window window = activity.getWindow();
        return WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars();
    }

    @Test
    public void theConfigIsAppliedAtStart() {
        // These values come from the app's plugin config and were applied by the plugin's load
        // during startup.
        assertEquals(Color.parseColor("#F5F5F5"), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor("#D0D0D0"), activity.getWindow().getNavigationBarDividerColor());
        assertTrue(lightButtons());
    }

    @Test
    public void setStyleSetsTheButtonsForTheBar() {
        // answer blocks until the page has received this call's callback id, and then the window
        // is checked.
        String answer = answer(call("NavigationBar", "setStyle", "{\"style\":\"DARK\"}"));
        assertTrue(answer, answer.contains("\"success\":true"));
        assertFalse(lightButtons());

        answer = answer(call("NavigationBar", "setStyle", "{\"style\":\"LIGHT\"}"));
        assertTrue(answer, answer.contains("\"success\":true"));
        assertTrue(lightButtons());
    }

    @Test
    public void setStyleRejectsAMissingOrUnknownStyle() {
        // Empty options fail while the options are being read, before NavigationBar is reached.
        String answer = answer(call("NavigationBar", "setStyle", "{}"));
        assertTrue(answer, answer.contains("\"message\":\"style must be provided.\""));

        // "BLUE" gets past the options but is refused by applyStyle.
        answer = answer(call("NavigationBar", "setStyle", "{\"style\":\"BLUE\"}"));
        assertTrue(answer, answer.contains("\"success\":false"));
        // A refused style leaves the appearance as it was: still light from the startup config.
        assertTrue(lightButtons());
    }
}

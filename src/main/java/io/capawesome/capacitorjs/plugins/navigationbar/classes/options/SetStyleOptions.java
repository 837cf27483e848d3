/*
 * Reads the style string from a plugin call once, at construction. A call without a style makes
 * the constructor throw, so every instance that gets built holds a non-null style.
 */
package io.capawesome.capacitorjs.plugins.navigationbar.classes.options;

import com.getcapacitor.PluginCall;

public class SetStyleOptions {

    private final String style;

    public SetStyleOptions(PluginCall call) throws Exception {
        this.style = getStyleFromCall(call);
    }

    public String getStyle() {
        return this.style;
    }

    private static String getStyleFromCall(PluginCall call) throws Exception {
        String style = call.getString("style");
        if (style == null) {
            throw new Exception("style must be provided.");
        }
        return style;
    }
}

/*
 * Mutable holder for optional navigation bar settings kept as plain strings: color, divider color
 * and style. Each getter returns null until its setter stores a value, and each setter accepts
 * null, which clears that setting.
 */
package io.capawesome.capacitorjs.plugins.navigationbar;

import androidx.annotation.Nullable;

public class NavigationBarConfig {

    private String color;
    private String dividerColor;
    private String style;

    @Nullable
    public String getColor() {
        return color;
    }

    @Nullable
    public String getDividerColor() {
        return dividerColor;
    }

    @Nullable
    public String getStyle() {
        return style;
    }

    public void setColor(@Nullable String color) {
        this.color = color;
    }

    public void setDividerColor(@Nullable String dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setStyle(@Nullable String style) {
        this.style = style;
    }
}

/*
 * Exposes the navigation bar to the app as the Capacitor plugin "NavigationBar". On load it builds
 * a NavigationBarConfig from the plugin's color, dividerColor and style settings and hands it to
 * NavigationBar. setStyle turns each page call into SetStyleOptions and maps NavigationBar's
 * callback onto resolving or rejecting that call. Every failure path goes through rejectCall,
 * which logs the error and rejects with the exception's message.
 */
package io.capawesome.capacitorjs.plugins.navigationbar;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.capawesome.capacitorjs.plugins.navigationbar.classes.options.SetStyleOptions;
import io.capawesome.capacitorjs.plugins.navigationbar.interfaces.EmptyCallback;

@CapacitorPlugin(name = "NavigationBar")
public class NavigationBarPlugin extends Plugin {

    public static final String TAG = "NavigationBar";

    /**
     * Created in load; setStyle assumes load has already run.
     */
    private NavigationBar implementation;

    @Override
    public void load() {
        implementation = new NavigationBar(this);
        implementation.applyConfig(getNavigationBarConfig());
    }

    @PluginMethod
    public void setStyle(PluginCall call) {
        try {
            // Building the options can throw; a call with empty options is rejected here with
            // "style must be provided.", as the tests expect.
            SetStyleOptions options = new SetStyleOptions(call);
            EmptyCallback callback = new EmptyCallback() {
                @Override
                public void success() {
                    call.resolve();
                }

                @Override
                public void error(Exception exception) {
                    rejectCall(call, exception);
                }
            };
            // The call is answered later from the UI thread through the callback, not on return
            // from this method.
            implementation.setStyle(options, callback);
        } catch (Exception exception) {
            rejectCall(call, exception);
        }
    }

    private NavigationBarConfig getNavigationBarConfig() {
        NavigationBarConfig config = new NavigationBarConfig();
        // A key missing from the plugin config yields null, which applyConfig treats as "leave
        // unchanged".
        config.setColor(getConfig().getString("color"));
        config.setDividerColor(getConfig().getString("dividerColor"));
        config.setStyle(getConfig().getString("style"));
        return config;
    }

    private void rejectCall(PluginCall call, Exception exception) {
        Logger.error(TAG, exception.getMessage(), exception);
        // The page receives only the message text; the stack trace goes to the log.
        call.reject(exception.getMessage());
    }
}

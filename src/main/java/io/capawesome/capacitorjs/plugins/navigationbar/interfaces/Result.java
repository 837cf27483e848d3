/*
 * Contract for results that convert themselves into a Capacitor JSObject.
 */
package io.capawesome.capacitorjs.plugins.navigationbar.interfaces;

import com.getcapacitor.JSObject;

public interface Result {
    JSObject toJSObject();
}

/*
 * Callback for operations that succeed without a value, or fail.
 */
package io.capawesome.capacitorjs.plugins.navigationbar.interfaces;

public interface EmptyCallback extends Callback {
    void success();
}

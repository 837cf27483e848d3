/*
 * Callback for operations that succeed with a typed result, or fail.
 */
package io.capawesome.capacitorjs.plugins.navigationbar.interfaces;

public interface NonEmptyCallback<T> extends Callback {
    void success(T result);
}

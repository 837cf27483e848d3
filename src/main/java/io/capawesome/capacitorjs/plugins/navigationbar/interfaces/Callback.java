/*
 * Base callback contract through which every operation reports its failure as an exception.
 */
package io.capawesome.capacitorjs.plugins.navigationbar.interfaces;

public interface Callback {
    void error(Exception exception);
}

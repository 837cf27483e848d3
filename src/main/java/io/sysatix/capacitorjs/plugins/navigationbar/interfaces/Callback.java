package io.sysatix.capacitorjs.plugins.navigationbar.interfaces;

public interface Callback {
    void error(Exception exception);
}

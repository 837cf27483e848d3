package io.sysatix.capacitorjs.plugins.navigationbar.interfaces;

public interface EmptyCallback extends Callback {
    void success();
}

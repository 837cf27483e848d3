package io.sysatix.capacitorjs.plugins.navigationbar;

public final class R {
    private R() {
    }
}

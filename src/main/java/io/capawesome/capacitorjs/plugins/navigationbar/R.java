package io.capawesome.capacitorjs.plugins.navigationbar;

public final class R {
    private R() {
    }
}

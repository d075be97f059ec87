package ch.ateo.nativefiles.manifest;

public final class R {
    private R() {
    }
}

package app.calnovo.privacyscreen;

public final class R {

    private R() {}
}

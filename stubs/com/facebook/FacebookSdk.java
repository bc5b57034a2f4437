package com.facebook;

/**
 * Stand-in for the Facebook SDK (a sign-in service whose dependency list does not resolve with
 * Maven). The login and share screens are Facebook's side: they are opened for result, and their
 * answers come back as activity results through CallbackManager.
 */
public final class FacebookSdk {

    /**
     * Fixed, unlike the SDK's version number.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }
}

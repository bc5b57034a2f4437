package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's access token: set by a successful login with the permissions
 * granted and the user's friends (a JSON array), cleared by logOut().
 */
public class AccessToken {
    private static AccessToken sCurrent;
    private final String userId;
    private final Set<String> permissions;
    /** What the Graph friends request answers. */
    final String friends;

    public AccessToken(String userId, Set<String> permissions, String friends) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.friends = friends == null ? "[]" : friends;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // Memory only; the SDK also persists the current token.
        sCurrent = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }
}

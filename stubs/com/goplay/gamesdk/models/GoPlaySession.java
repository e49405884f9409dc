/* Stand-in for the GoPlay SDK's session (a sign-in service, can't be had here): the logged-in GoPlay user. */
package com.goplay.gamesdk.models;

public class GoPlaySession {
    public final String accessToken;
    public final String userId;
    public final String userName;

    public GoPlaySession(String accessToken, String userId, String userName) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.userName = userName;
    }
}

/*
 * Keeps one process-wide nick name behind a lazily created, synchronized singleton, and the
 * private constructor leaves getInstance as the only way in.
 */
package com.siemens.notifier.storage;

/**
 * Holds the nick name that the notifier server gives this watch in the handshake. The nick name
 * is the user's name on the server: it is the taker that take-overs carry, so every user getter
 * returns it.
 */
public class UserSession {
    private static UserSession instance;
    private String nickName;

    private UserSession() {
    }

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * getUserName, getUserId and getCurrentUser all read the same field, and all give null until
     * setNickName has run.
     */
    public String getUserName() {
        return nickName;
    }

    public String getUserId() {
        return nickName;
    }

    public String getCurrentUser() {
        return nickName;
    }
}

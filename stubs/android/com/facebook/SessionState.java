/*
 * Stand-in for the Facebook SDK 3 SessionState (a sign-in service, not rebuilt here): only the
 * states that the app and the Session stand-in use.
 */
package com.facebook;

/**
 * The SDK also has OPENING and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}

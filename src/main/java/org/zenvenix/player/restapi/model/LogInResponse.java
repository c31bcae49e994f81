package org.zenvenix.player.restapi.model;

/**
 * The reply of the sign-in calls: a code (1000 signed in, 1015 OTP sent) and the user.
 */
public class LogInResponse {
    public int code;
    public User data;
}

package com.lorsavo.http.exception;

/**
 * The server said the login has expired; CustomActivity sends the user back to login.
 */
public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}

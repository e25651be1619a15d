/*
 * Holds the login credentials for LOGIN_URL; getApi gives the path and the private fields are
 * serialised as the body, so set both before sending.
 */
package com.lorsavo.http.request;

import com.hjq.http.config.IRequestApi;
import com.lorsavo.http.ServerApi;

/**
 * Sign-in request; its fields are the JSON body.
 */
public class LoginRequest implements IRequestApi {
    private String username;
    private String password;

    @Override
    public String getApi() {
        return ServerApi.LOGIN_URL;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

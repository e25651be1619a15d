package com.lorsavo.model;

/**
 * The signed-in user of a login reply.
 */
public class SysUser {
    private int id;
    private String user_name;
    private String token;

    public int getId() {
        return id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getToken() {
        return token;
    }
}

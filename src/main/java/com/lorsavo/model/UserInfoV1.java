package com.lorsavo.model;

/**
 * A member as the cashier queries it.
 */
public class UserInfoV1 {
    private Integer id;
    private String mobile;
    private String nickname;
    /** Points. */
    private int all_bonuses;

    public Integer getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public int getAll_bonuses() {
        return all_bonuses;
    }
}

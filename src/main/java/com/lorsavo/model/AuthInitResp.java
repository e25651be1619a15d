package com.lorsavo.model;

import java.util.List;

/**
 * /auth/init reply: the accounts that signed in on this device.
 */
public class AuthInitResp {
    private int errno;
    private List<DataDTO> data;

    public int getErrno() {
        return errno;
    }

    public List<DataDTO> getData() {
        return data;
    }

    public static class DataDTO {
        private String mobile;

        public String getMobile() {
            return mobile;
        }
    }
}

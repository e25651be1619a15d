package com.lorsavo.http;

/**
 * The server's reply envelope: errno, errmsg and the payload in data.
 */
public class BaseResponse<T> {
    private int errno;
    private String errmsg;
    private T data;

    public int getErrno() {
        return errno;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

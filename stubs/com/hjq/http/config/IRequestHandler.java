// Working replacement for EasyHttp (com.hjq.http): the app's reply parser and failure mapper.
package com.hjq.http.config;

import java.lang.reflect.Type;

import okhttp3.Response;

public interface IRequestHandler {
    /** Turns the reply into an object of the listener's type; a thrown exception goes to onFail. */
    Object requestSucceed(Response response, Type type) throws Exception;

    /** Maps a failure to the exception the listener gets. */
    Exception requestFail(Exception e);
}

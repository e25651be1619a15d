// Working replacement for EasyHttp (com.hjq.http): the global server, headers and reply handler.
package com.hjq.http;

import com.hjq.http.config.IRequestHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public final class EasyConfig {
    private static final EasyConfig INSTANCE = new EasyConfig();
    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String server = "";
    private IRequestHandler handler;

    private EasyConfig() {
    }

    /**
     * The stub hands out a ready instance with its own OkHttpClient from the start, while the
     * library's getInstance throws until a configuration has been built and installed.
     */
    public static EasyConfig getInstance() {
        return INSTANCE;
    }

    /** Sent with every later request. */
    public synchronized EasyConfig addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public synchronized Map<String, String> getHeaders() {
        return new LinkedHashMap<>(headers);
    }

    public EasyConfig setServer(String server) {
        this.server = server;
        return this;
    }

    public String getServer() {
        return server;
    }

    public EasyConfig setHandler(IRequestHandler handler) {
        this.handler = handler;
        return this;
    }

    public IRequestHandler getHandler() {
        return handler;
    }

    public OkHttpClient getClient() {
        return client;
    }
}

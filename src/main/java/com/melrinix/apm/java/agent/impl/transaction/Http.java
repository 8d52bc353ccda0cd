package com.melrinix.apm.java.agent.impl.transaction;

import java.util.LinkedHashMap;

/**
 * The HTTP fields of one transaction element. It holds only the fields that were set, so the
 * report shows just those.
 */
public class Http extends LinkedHashMap<String, Object> {

    public Http withUrl(String url) {
        put("url", url);
        return this;
    }

    public Http withMethod(String method) {
        put("method", method);
        return this;
    }

    public Http withUserAgent(String userAgent) {
        put("userAgent", userAgent);
        return this;
    }

    public Http withRemoteAddress(String remoteAddress) {
        put("remoteAddress", remoteAddress);
        return this;
    }

    public Http withStatusCode(int statusCode) {
        put("statusCode", statusCode);
        return this;
    }

    public String getUrl() {
        return (String) get("url");
    }
}

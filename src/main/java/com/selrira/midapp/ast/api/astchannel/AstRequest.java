/*
 * Holds the settings of one HTTP request for an AstChannel. A Builder collects the URL and,
 * optionally, the method, basic-auth credentials, timeout, header lines and body; build hands the
 * Builder to the constructor, which takes over each field, and the getters return them as stored.
 * Settings left unset keep the Builder's defaults: GET, null credentials, timeout 0, an empty
 * header list and a null body.
 */
package com.selrira.midapp.ast.api.astchannel;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request for an AstChannel, made with a Builder.
 */
public final class AstRequest {
    final String url;
    final AstHttpMethod httpMethod;
    final String user;
    final String password;
    final int timeout;
    /**
     * This is the Builder's own list object. Every request built from one Builder shares it until
     * header is called again, which swaps in a fresh copy. It is never null.
     */
    final List<String> headers;
    final byte[] data;

    /**
     * Package-private, so requests are made only through Builder.build.
     */
    AstRequest(Builder builder) {
        url = builder.url;
        httpMethod = builder.httpMethod;
        user = builder.user;
        password = builder.password;
        timeout = builder.timeout;
        headers = builder.headers;
        data = builder.data;
    }

    public String getUrl() {
        return url;
    }

    public AstHttpMethod getHttpMethod() {
        return httpMethod;
    }

    /** user of basic authentication, or null */
    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** timeout in seconds; 0 is none */
    public int getTimeout() {
        return timeout;
    }

    /** header lines such as "Accept: application/json" */
    public List<String> getHeaders() {
        return headers;
    }

    /** body, or null */
    public byte[] getTransferData() {
        return data;
    }

    public static final class Builder {
        private final String url;
        private AstHttpMethod httpMethod = AstHttpMethod.GET;
        private String user;
        private String password;
        private int timeout;
        private List<String> headers = new ArrayList<String>();
        private byte[] data;

        public Builder(String url) {
            this.url = url;
        }

        public Builder basicAuth(String user, String password) {
            this.user = user;
            this.password = password;
            return this;
        }

        public Builder httpMethod(AstHttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * @param timeout in seconds
         */
        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder header(List<String> headers) {
            // The caller's list is copied, so later changes to it do not reach the Builder or its
            // requests. A null list throws NullPointerException from the ArrayList constructor.
            this.headers = new ArrayList<String>(headers);
            return this;
        }

        /**
         * The array is stored as given and not copied, so changes made to it after build show in
         * the request.
         */
        public Builder transferData(byte[] data) {
            this.data = data;
            return this;
        }

        public AstRequest build() {
            return new AstRequest(this);
        }
    }
}

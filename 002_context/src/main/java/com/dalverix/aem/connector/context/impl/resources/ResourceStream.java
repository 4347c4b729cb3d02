/*
 * Holds a loaded resource's input stream, encoding and content type, all fixed at construction,
 * plus a base URL that stays null until setBaseUrl is called. The getters return the stored
 * references unchanged, so whoever reads the content stream decides when it is consumed and
 * closed.
 */
package com.dalverix.aem.connector.context.impl.resources;

import java.io.InputStream;

/**
 * Represents resource stream which created by ResourceLoader.
 */
public class ResourceStream {
    private final InputStream contentStream;
    private final String encoding;
    private final String contentType;

    private String baseUrl;

    public ResourceStream(InputStream contentStream, String encoding, String contentType) {
        this.contentStream = contentStream;
        this.encoding = encoding;
        this.contentType = contentType;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}

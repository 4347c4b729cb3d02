/*
 * Collects a rendered response in memory instead of sending it: bytes from the output stream and
 * the writer land in the one buffer passed to the constructor, while status, headers, content type
 * and charset are kept in fields for the caller. The writer's charset is fixed on first use, so
 * charset changes must come before getWriter. The writer buffers text, so its output reaches the
 * buffer only after flushBuffer or resetBuffer. Error and redirect calls clear the body and set
 * the status and the committed flag, but later writes are still accepted.
 */
package com.dalverix.aem.connector.context.impl.resources.render;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.DateUtils;

/**
 * In-process response handed to the SlingRequestProcessor: the body goes into the given buffer,
 * status (200 unless set), headers, content type and charset are kept for the caller to read.
 * A redirect is recorded as its status plus a Location header; nothing is sent anywhere.
 */
public class ResourceRenderResponse extends HttpServletResponseWrapper {
    private static final String CHARSET_PARAM = "charset=";

    private final ByteArrayOutputStream buffer;
    /**
     * Header names are matched without regard to case, so "Location" and "location" share one
     * value list. getHeaderNames returns names in case-insensitive sorted order, each spelled as
     * first added.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int status = SC_OK;
    private String contentType;
    private String characterEncoding;
    private Locale locale = Locale.getDefault();
    /**
     * Only recorded and returned; the buffer grows without bound whatever size is set.
     */
    private int bufferSize;
    /**
     * Set by flushBuffer, sendError and sendRedirect, and cleared by nothing, not even reset.
     */
    private boolean committed;
    /**
     * Created on first use, as is the writer below; both can be obtained and both write into the
     * same buffer.
     */
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public ResourceRenderResponse(final ByteArrayOutputStream buffer) {
        super(ResourceRenderRequest.detached(HttpServletResponse.class));
        this.buffer = buffer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            // Each write goes straight into the byte buffer, so the stream is always ready and a
            // write listener is never needed, and is ignored.
            outputStream = new ServletOutputStream() {
                @Override
                public void write(final int b) {
                    buffer.write(b);
                }

                @Override
                public void write(final byte[] b, final int off, final int len) {
                    buffer.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(final WriteListener writeListener) {
                }
            };
        }
        return outputStream;
    }

    /**
     * Writes with the response charset, or UTF-8 while none is set (the caller reads an unset
     * charset as UTF-8 too).
     */
    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // The charset is chosen once here; setCharacterEncoding and a charset in
            // setContentType are ignored after this point. An unknown charset name makes
            // Charset.forName throw on this call.
            writer = new PrintWriter(new OutputStreamWriter(buffer,
                    characterEncoding != null ? Charset.forName(characterEncoding) : StandardCharsets.UTF_8));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        // Flushing pushes the writer's pending characters into the buffer, so a caller reading the
        // buffer after this sees all written text.
        if (writer != null) {
            writer.flush();
        }
        committed = true;
    }

    @Override
    public void resetBuffer() {
        // Flushing first moves pending writer text into the buffer so that the reset drops it;
        // left unflushed, it would appear later after the reset.
        if (writer != null) {
            writer.flush();
        }
        buffer.reset();
    }

    @Override
    public void reset() {
        // The writer, stream, locale and committed flag stay as they are; only the body, headers,
        // status, type and encoding are reset.
        resetBuffer();
        headers.clear();
        status = SC_OK;
        contentType = null;
        characterEncoding = null;
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void setBufferSize(final int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public void setStatus(final int status) {
        this.status = status;
    }

    @Override
    public void setStatus(final int status, final String message) {
        // The message is dropped; only the status is kept.
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void sendError(final int status, final String message) {
        // The message is dropped, as in setStatus.
        sendError(status);
    }

    @Override
    public void sendError(final int status) {
        // The body written so far is discarded, leaving an empty body under the error status.
        resetBuffer();
        this.status = status;
        committed = true;
    }

    @Override
    public void sendRedirect(final String location) {
        // The location is stored exactly as given, since encodeRedirectURL returns it unchanged,
        // and the status becomes 302.
        resetBuffer();
        setHeader("Location", location);
        status = SC_FOUND;
        committed = true;
    }

    /**
     * A "charset=" parameter of the type also sets the character encoding, until the writer is obtained.
     */
    @Override
    public void setContentType(final String type) {
        if (type == null) {
            contentType = null;
            return;
        }
        // For "text/html; charset=ISO-8859-1" the type becomes "text/html" and the encoding
        // "ISO-8859-1". For "text/html;charset=UTF-8;q=1" the encoding is cut at the next
        // semicolon and becomes "UTF-8". The match on "charset=" is case-sensitive, and a missing
        // or blank charset leaves the current encoding untouched.
        contentType = StringUtils.trim(StringUtils.substringBefore(type, ";"));
        final String charset = StringUtils.substringAfter(type, CHARSET_PARAM);
        if (writer == null && StringUtils.isNotBlank(charset)) {
            characterEncoding = StringUtils.trim(StringUtils.substringBefore(charset, ";"));
        }
    }

    /**
     * The type with its charset, as a Content-Type header carries it.
     */
    @Override
    public String getContentType() {
        // Returns null with no type set, and the bare type with no encoding. Otherwise "text/html"
        // with "UTF-8" gives "text/html;charset=UTF-8", with no space after the semicolon.
        if (contentType == null || characterEncoding == null) {
            return contentType;
        }
        return contentType + ";" + CHARSET_PARAM + characterEncoding;
    }

    @Override
    public void setCharacterEncoding(final String characterEncoding) {
        if (writer == null) {
            this.characterEncoding = characterEncoding;
        }
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setContentLength(final int length) {
        // Kept as a header only; nothing limits how many bytes are written.
        setIntHeader("Content-Length", length);
    }

    @Override
    public void setContentLengthLong(final long length) {
        setHeader("Content-Length", String.valueOf(length));
    }

    @Override
    public void setLocale(final Locale locale) {
        this.locale = locale;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean containsHeader(final String name) {
        return headers.containsKey(name);
    }

    @Override
    public String getHeader(final String name) {
        final List<String> values = headers.get(name);
        // With several values, only the first added is returned.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Collection<String> getHeaders(final String name) {
        // Returns a copy: an empty list for an unknown name, and changes to the result don't touch
        // the stored headers.
        return new ArrayList<>(headers.getOrDefault(name, new ArrayList<>()));
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<>(headers.keySet());
    }

    @Override
    public void setHeader(final String name, final String value) {
        // Removing first drops every earlier value, so the name ends up with exactly this one
        // value.
        headers.remove(name);
        addHeader(name, value);
    }

    @Override
    public void addHeader(final String name, final String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    @Override
    public void setIntHeader(final String name, final int value) {
        setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(final String name, final int value) {
        addHeader(name, String.valueOf(value));
    }

    @Override
    public void setDateHeader(final String name, final long date) {
        // HttpClient's DateUtils formats in RFC 1123 form in GMT; for example, 0 gives "Thu, 01
        // Jan 1970 00:00:00 GMT".
        setHeader(name, DateUtils.formatDate(new Date(date)));
    }

    @Override
    public void addDateHeader(final String name, final long date) {
        addHeader(name, DateUtils.formatDate(new Date(date)));
    }

    @Override
    public String encodeURL(final String url) {
        // URLs are returned unchanged, here and in the three methods below; no session ID is ever
        // appended.
        return url;
    }

    @Override
    public String encodeRedirectURL(final String url) {
        return url;
    }

    @Override
    public String encodeUrl(final String url) {
        return url;
    }

    @Override
    public String encodeRedirectUrl(final String url) {
        return url;
    }
}

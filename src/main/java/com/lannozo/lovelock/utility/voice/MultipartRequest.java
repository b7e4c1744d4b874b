/*
 * The caller builds the request, adds parts in order and then queues it. When Volley asks for the
 * body, getBody writes each part between boundary lines into a byte array. getBodyContentType
 * announces the same boundary so the server can split the parts. The response is passed on
 * unchanged, with its cache headers parsed.
 */
package com.lannozo.lovelock.utility.voice;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Volley POST of a multipart/form-data body made of text fields (FormPart) and files (FilePart).
 * The listener gets the raw NetworkResponse.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";

    /**
     * A new random boundary for each request makes it unlikely to appear inside file bytes. The
     * one field feeds both the body and the content type, so the two always match.
     */
    private final String boundary = "----" + UUID.randomUUID().toString();
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;
    private final List<Part> parts = new ArrayList<>();

    public MultipartRequest(String url, Map<String, String> headers,
                            Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Parts are sent in the order they were added.
     */
    public void addPart(Part part) {
        parts.add(part);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        // The whole body, file bytes included, is built in memory again on every getBody call.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Part part : parts) {
                // Example: for one FormPart named a with value 1, the body is --B CRLF, the
                // disposition line, a blank line, 1, CRLF, then --B-- CRLF.
                write(body, "--" + boundary + LINE_END);
                part.writeTo(body);
                write(body, LINE_END);
            }
            // The closing delimiter ends in two dashes; the multipart format uses it to mark the
            // end of the body.
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // Every text piece, including field names and values, is sent as UTF-8 bytes.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One part of the body: its headers, an empty line and its content.
     */
    public abstract static class Part {
        final String name;

        Part(String name) {
            this.name = name;
        }

        /**
         * Writes only the part's own headers and content; getBody adds the boundary line before it
         * and the line end after it.
         */
        abstract void writeTo(ByteArrayOutputStream out) throws IOException;
    }

    public static class FormPart extends Part {
        private final String value;

        public FormPart(String name, String value) {
            super(name);
            this.value = value;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) throws IOException {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
            write(out, value);
        }
    }

    public static class FilePart extends Part {
        private final String mimeType;
        private final String fileName;
        private final byte[] data;

        /**
         * A null mimeType is sent as application/octet-stream.
         */
        public FilePart(String name, String mimeType, String fileName, byte[] data) {
            super(name);
            this.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        void writeTo(ByteArrayOutputStream out) throws IOException {
            write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\""
                    + LINE_END);
            write(out, "Content-Type: " + mimeType + LINE_END + LINE_END);
            // The file bytes follow the blank line as they are, without any encoding.
            out.write(data);
        }
    }
}

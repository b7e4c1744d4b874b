/*
 * Backend replacement: one parsed HTTP request (query, url-encoded or multipart/form-data body,
 * the _method override, the bearer token) and the answer to it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one HttpExchange into a Request and carries the answer back as a Response. parse
 * upper-cases the method, takes the path, builds the base URL from the Host header, decodes the
 * query, and keeps the bearer token. It then reads the whole body and decodes it either as
 * multipart, which fills form and files, or as url-encoded text, which fills form. A POST whose
 * body carries _method takes that method instead. Routes read values through param and require,
 * throw Failure to answer with a status and a JSON body, and build successful answers with json or
 * data.
 */
final class Http {

    /** A file part of a multipart body. */
    static final class Part {
        String fileName, contentType;
        byte[] data;
    }

    static final class Request {
        String method;              // upper case, after the _method override
        String path;                // decoded path
        String baseUrl;             // "http://" + the Host the client used
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String bearer;              // the token of "Authorization: Bearer ...", or null

        /** A body field, else a query parameter, else null. */
        String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        /** A required field: 400 when missing or blank. */
        String require(String name) {
            String value = param(name);
            if (value == null || value.trim().isEmpty()) throw new Failure(400, name + " is required");
            return value.trim();
        }
    }

    static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String location;
    }

    /** Thrown by a route to answer with a status and {"message": ...} (or a body of its own). */
    static final class Failure extends RuntimeException {
        final int status;
        final JSONObject body;

        Failure(int status, String message) {
            this(status, new JSONObject(Collections.singletonMap("message", message)));
        }

        Failure(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    static Response json(int status, JSONObject body) {
        Response r = new Response();
        r.status = status;
        r.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** {"data": data} with the status. */
    static Response data(int status, Object data) throws JSONException {
        return json(status, new JSONObject().put("data", data));
    }

    static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod().toUpperCase();
        r.path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        r.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + BackendServer.PORT);
        decodeForm(exchange.getRequestURI().getRawQuery(), r.query);

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            r.bearer = authorization.substring(7).trim();
        }

        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(contentType), r);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.form);
        }

        String override = r.form.get("_method");
        if ("POST".equals(r.method) && override != null && !override.isEmpty()) {
            r.method = override.toUpperCase();
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Failure(400, "malformed form encoding");
            }
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                String b = piece.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new Failure(400, "multipart body without boundary");
    }

    /**
     * Splits the body at "--boundary" lines. Each part has headers, an empty line, then its bytes
     * up to the CRLF before the next boundary. A part with a filename is a file, the rest fields.
     */
    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            int headersStart = pos + 2;                     // past the CRLF after the boundary
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) break;
            int end = indexOf(body, nextDelimiter, headersEnd + 4);
            if (end < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
            String name = null, fileName = null, type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    Part part = new Part();
                    part.fileName = fileName;
                    part.contentType = type;
                    part.data = data;
                    r.files.put(name, part);
                } else {
                    r.form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;                                  // at the next "--boundary"
        }
    }

    private static String attribute(String header, String attribute) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(attribute + "=")) {
                String v = piece.substring(attribute.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

/*
 * Backend replacement: the app's own backend, run on this machine at http://127.0.0.1:8089 (the
 * app's base_url). JDK HTTP server, org.json, state in memory. Also answers ip-api's GET /json
 * for requests sent here through the JVM's http.proxyHost/http.proxyPort, the outbox at
 * GET /outbox, stored files at GET /files/{name}, Instagram's calls under /instagram and the plain
 * terms, privacy and legal pages at GET /terms, /privacy and /legal.
 * Start it with main (a person) or start() (tests, the start command); route() lists every
 * path it answers.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import server.Http.Failure;
import server.Http.Request;
import server.Http.Response;

public class BackendServer {

    public static final int PORT = Integer.getInteger("server.port", 8089);
    static final String PREFIX = "/wp-json/api/v2";

    private static boolean started;

    /**
     * Starts the replacement once per JVM. A second class loader (another Robolectric sandbox)
     * finds the port taken; when the replacement already answers there, that counts as started.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
                Thread t = new Thread(runnable, "backend-replacement");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so its dispatcher thread is a daemon too and never
            // keeps a test JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            if (!answering()) throw new IllegalStateException("port " + PORT + " is taken by something else", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend replacement listening on http://127.0.0.1:" + PORT
                + " (outbox: GET /outbox, " + System.getProperty("server.outbox", "target/outbox.log") + ")");
        Thread.currentThread().join();
    }

    /** Whether a replacement already answers on the port. */
    private static boolean answering() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + PREFIX + "/time/now")
                    .openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200
                        && new JSONObject(new String(Http.readAll(in), StandardCharsets.UTF_8)).getJSONObject("data").has("time");
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Response response;
        String what = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            Request request = Http.parse(exchange);
            what = request.method + " " + request.path;
            synchronized (State.LOCK) {
                response = route(request);
            }
        } catch (Failure f) {
            response = Http.json(f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            response = Http.json(500, new JSONObject(Collections.singletonMap("message", String.valueOf(e))));
        }
        System.out.println("[server] " + what + " -> " + response.status);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static Response route(Request r) throws JSONException {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String m = r.method;
        if (path.equals("/json")) return ipApi(r);
        if (path.equals("/outbox")) return Outbox.list(r);
        if (path.startsWith("/files/")) return file(path.substring(7));
        if (path.startsWith("/instagram/")) return Instagram.route(r);
        if (path.equals("/terms") || path.equals("/privacy") || path.equals("/legal")) return page(path.substring(1));
        if (path.equals("/oauth/destroy")) return Accounts.logout(r);
        if (!path.startsWith(PREFIX + "/")) throw new Failure(404, "not found");

        String p = path.substring(PREFIX.length());
        String[] seg = p.split("/");                            // "", first, second, third
        String tail = seg.length > 2 ? seg[seg.length - 1] : "";
        switch (m + " " + p) {
            case "POST /accessToken": return Accounts.issueToken(r);
            case "POST /users": return Accounts.register(r);
            case "GET /users/check": return Accounts.check(r);
            case "GET /users/details": return Accounts.getDetails(r);
            case "POST /users/me":
            case "PUT /users/me": return Accounts.updateData(r);
            case "DELETE /users/me": return Accounts.delete(r);
            case "POST /email/sendCode": return Accounts.emailSendCode(r);
            case "POST /email/verifyCode": return Accounts.emailVerifyCode(r);
            case "POST /email/change": return Accounts.emailChange(r);
            case "POST /phone/sendCode": return Accounts.phoneSendCode(r);
            case "POST /phone/verifyCode": return Accounts.phoneVerifyCode(r);
            case "POST /phone/change": return Accounts.phoneChange(r);
            case "POST /password/email": return Accounts.passwordForget(r);
            case "POST /password/reset": return Accounts.passwordReset(r);
            case "POST /password/change": return Accounts.passwordChange(r);
            case "GET /settings/me": return Accounts.getSettings(r);
            case "POST /images": return Accounts.uploadImage(r);
            case "DELETE /images": return Accounts.deleteImage(r);
            case "GET /images/user": return Accounts.listImages(r);
            case "GET /locations/user": return Accounts.getLocation(r);
            case "POST /locations/me": return Accounts.postLocation(r);
            case "GET /time/now": return Accounts.time(r);
            case "POST /sounds":
            case "GET /sounds":
            case "DELETE /sounds": return Accounts.sounds(r);
            case "POST /fcm/updateFcmID": return Accounts.updateFcmToken(r);
            case "GET /swipe/getUser": return Discovery.getUsers(r);
            case "POST /swipe/rightLeft": return Discovery.swipe(r);
            case "POST /swipe/match": return Discovery.match(r);
            case "GET /swipe/match": return Discovery.matches(r);
            case "POST /swipe/rewindSwipe": return Discovery.rewind(r);
            case "GET /boostProfile": return Discovery.getBoosted(r);
            case "POST /boostProfile": return Discovery.boost(r);
            case "GET /feature": return Discovery.getFeature(r);
            case "POST /subscription": return Discovery.subscribe(r);
            case "GET /subscription/canSubscribeToOtherPlan": return Discovery.canSubscribe(r);
            case "POST /report/user": return Discovery.report(r);
            case "GET /fcm/users": return Messaging.threads(r);
            case "POST /fcm/users/message": return Messaging.send(r);
            case "POST /calls": return Messaging.call(r);
            case "POST /calls/respond": return Messaging.respond(r);
            default:
        }
        if (seg.length == 3) {
            switch (m + " /" + seg[1] + "/{id}") {
                case "PUT /users/{id}": return Accounts.putDetails(r, tail);
                case "PUT /settings/{id}": return Accounts.putSettings(r, tail);
                default:
            }
        }
        if (seg.length == 4) {
            switch (m + " /" + seg[1] + "/" + seg[2] + "/{id}") {
                case "POST /locations/me/{id}":
                case "PUT /locations/me/{id}": return Accounts.postLocation(r);
                case "GET /swipe/getUser/{id}": return Discovery.getUser(r, tail);
                case "GET /fcm/message/{id}": return Messaging.conversation(r, tail);
                case "DELETE /swipe/match/{id}": return Discovery.unmatch(r, tail);
                default:
            }
        }
        throw new Failure(404, "no route for " + m + " " + path);
    }

    /** ip-api's GET /json: the country of the system property server.country (default US). */
    private static Response ipApi(Request r) throws JSONException {
        // Unlike the public ip-api service, which looks up the caller's address and also returns
        // fields such as country, region and city, this stub ignores the request. It always
        // answers with only three fields: success, the country code from the system property
        // server.country (US when unset), and a query of 127.0.0.1.
        return Http.json(200, new JSONObject().put("status", "success")
                .put("countryCode", System.getProperty("server.country", "US")).put("query", "127.0.0.1"));
    }

    /** The page that the app's terms_and_conditions_link, privacy_link or legal_link opens. */
    private static Response page(String name) {
        String title = name.equals("terms") ? "Terms and Conditions" : name.equals("privacy") ? "Privacy Policy" : "Legal";
        Response response = new Response();
        response.contentType = "text/html; charset=utf-8";
        response.body = ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>The " + title + " of this service.</p></body></html>").getBytes(StandardCharsets.UTF_8);
        return response;
    }

    private static Response file(String name) {
        State.Blob blob = State.STATE.files.get(name);
        if (blob == null) throw new Failure(404, "no such file");
        Response response = new Response();
        response.contentType = blob.contentType;
        response.body = blob.data;
        return response;
    }
}

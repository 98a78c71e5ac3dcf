package com.gardadex.weather.forecast.accu.network;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.accurate.weather.forecast.apps.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;

/**
 * A Volley GET whose text body goes to RequestCallback.onSuccess(type, body, url). A failure goes
 * to onError(type, status code or -1, message) and, when the callback is also a
 * Response.ErrorListener, to its onErrorResponse. Also the app's one RequestQueue, shared by
 * WeatherRequest and LocationIpRequester.
 */
public class ApiRequest {

    /**
     * Applies per attempt. With no retries (see get), this is the whole wait before onError.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Process-wide, and holding only the application context, so a static never keeps a screen
     * alive. One queue means one Volley cache and one set of threads.
     */
    private static Context appContext;
    private static RequestQueue queue;

    public ApiRequest() {
    }

    /**
     * Checks a body before it is delivered; runs on Volley's network thread.
     */
    interface BodyCheck {
        /**
         * @return true when the body can be used
         */
        boolean isValid(String body);
    }

    /**
     * Remembers the application context, so requests made by owners that are not contexts (a
     * fragment) still find the queue. The latest application wins: a host that makes a new
     * Application (a test run) must not keep the one before.
     */
    static synchronized void init(Context context) {
        // A null context leaves the stored one in place.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The application context of an owner (a context or an attached fragment), else the one given
     * to init; null when there is none.
     */
    static Context contextOf(Object owner) {
        Context context = null;
        if (owner instanceof Context) {
            context = (Context) owner;
        } else if (owner instanceof Fragment) {
            // A detached fragment returns null here, so the stored context is used instead.
            context = ((Fragment) owner).getContext();
        }
        if (context != null) {
            // Each real context refreshes the stored one for owners that have none.
            init(context);
            return context.getApplicationContext();
        }
        // Read under the same lock init writes with, so other threads see the latest value.
        synchronized (ApiRequest.class) {
            return appContext;
        }
    }

    /**
     * The queue, made on first use.
     */
    private static synchronized RequestQueue getQueue(Context context) {
        // Built once from the first context. Later calls reuse it whatever context they pass.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /**
     * Sends a GET for a request type.
     *
     * @param url         the address to get
     * @param tag         the request's tag
     * @param shouldCache whether Volley may answer from / store in its cache
     * @param callback    receives the result on the main thread
     * @param type        handed back with the result
     */
    public void sendRequest(final String url, String tag, boolean shouldCache,
                            final RequestCallback callback, final RequestType type) {
        get(contextOf(callback), url, tag, shouldCache, null,
                body -> callback.onSuccess(type, body, url),
                error -> {
                    // callback must not be null. A callback that is neither a Context nor a
                    // Fragment needs init to have run, or every send fails at once. onError always
                    // comes before onErrorResponse.
                    callback.onError(type, statusCode(error), message(error));
                    if (callback instanceof Response.ErrorListener) {
                        ((Response.ErrorListener) callback).onErrorResponse(error);
                    }
                });
    }

    /**
     * Queues a GET. Without a context the failure is reported at once as a VolleyError with no
     * answer (status -1).
     *
     * @param check when not null, a body it rejects is reported as a failure
     */
    static void get(Context context, String url, Object tag, boolean shouldCache, BodyCheck check,
                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // This failure runs at once on the caller's thread and is not posted through Volley to the
        // main thread.
        if (context == null) {
            errorListener.onErrorResponse(new VolleyError("No context to send " + url));
            return;
        }
        TextRequest request = new TextRequest(url, check, listener, errorListener);
        // The tag lets the queue's cancelAll(tag) drop pending requests.
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        // 15 s timeout, 0 retries and backoff multiplier 1 mean exactly one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        getQueue(context).add(request);
    }

    /**
     * The HTTP status of a failure, or -1 when no answer came.
     */
    static int statusCode(VolleyError error) {
        // -1 covers timeouts, no connection and the no-context failure.
        if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        }
        return -1;
    }

    /**
     * A message for a failure, never null: the server's {"error": "..."} text when it sent one,
     * else a text for the kind of failure.
     */
    static String message(VolleyError error) {
        // Strings come from resources, so the text is empty when no context was ever seen.
        Context context = contextOf(null);
        NetworkResponse response = error == null ? null : error.networkResponse;
        // This is checked before the response test because an InvalidBodyError carries its success
        // response and would otherwise be read as a server error.
        if (error instanceof InvalidBodyError) {
            return context == null ? "" : context.getString(R.string.data_error_invalid);
        }
        if (response == null) {
            return context == null ? "" : context.getString(R.string.data_error_unreachable);
        }
        String serverMessage = serverError(response);
        if (serverMessage != null) {
            return serverMessage;
        }
        return context == null ? "" : context.getString(R.string.data_error_server, response.statusCode);
    }

    private static String serverError(NetworkResponse response) {
        if (response.data == null || response.data.length == 0) {
            return null;
        }
        try {
            // A body that is not JSON (an HTML error page) throws JsonSyntaxException, which is
            // caught below, and gives null.
            JsonElement json = JsonParser.parseString(decode(response));
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                // {"error":"quota"} gives "quota", and a number such as 500 gives "500". An
                // object, an array or an empty string gives null, so the generic text is used.
                if (object.has("error") && object.get("error").isJsonPrimitive()) {
                    String text = object.get("error").getAsString();
                    return text.isEmpty() ? null : text;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * The body as text, in the charset the answer names, UTF-8 when it names none.
     */
    private static String decode(NetworkResponse response) {
        try {
            // parseCharset reads the charset named in Content-Type. An unknown name makes
            // Charset.forName throw, and the fallback is UTF-8.
            return new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        } catch (RuntimeException e) {
            return new String(response.data, Charset.forName("UTF-8"));
        }
    }

    /**
     * A body that came with a success status but that its BodyCheck rejected.
     */
    static class InvalidBodyError extends ParseError {
        /**
         * VolleyError is an exception and therefore Serializable.
         */
        private static final long serialVersionUID = 1L;

        InvalidBodyError(NetworkResponse response) {
            super(response);
        }
    }

    /**
     * A GET answered with its body as text (UTF-8 unless the answer says otherwise).
     */
    private static class TextRequest extends Request<String> {

        private final BodyCheck check;
        private final Response.Listener<String> listener;

        TextRequest(String url, BodyCheck check, Response.Listener<String> listener,
                    Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.check = check;
            this.listener = listener;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Runs on Volley's network thread, so check must not touch views.
            String body = decode(response);
            if (check != null && !check.isValid(body)) {
                // An error response carries no cache entry, so a rejected body is never cached.
                return Response.error(new InvalidBodyError(response));
            }
            // When shouldCache is true, the cache lifetime follows the server's headers.
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            // Volley delivers this on the main thread.
            listener.onResponse(response);
        }
    }
}

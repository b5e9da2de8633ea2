/*
 * Sends one HTTP request through Volley and turns the JSON reply into an instance of clazz. While
 * sending, Volley calls getHeaders, getBodyContentType and getBody. The reply is then decoded in
 * parseNetworkResponse. A successful parse reaches listener through deliverResponse, while a
 * ParseError or a network failure goes to the error listener passed to Request.
 */
package hu.welbetix.legendrally.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Volley request whose reply is parsed by Gson into clazz. The body object, when given, is sent
 * as JSON.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * One Gson instance serves both directions: it writes body and reads the reply.
     */
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Object body;
    private final Response.Listener<T> listener;

    /**
     * A GET request.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Object body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to Request's default headers instead of sending none.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body, as the GET constructor passes, sends no body; otherwise the JSON is encoded
        // as UTF-8 to match the declared content type.
        return body == null ? null : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, or UTF-8 when the header
            // names none.
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Only malformed JSON becomes a ParseError, which Volley hands to the error listener.
            return Response.error(new ParseError(e));
        }
    }
}

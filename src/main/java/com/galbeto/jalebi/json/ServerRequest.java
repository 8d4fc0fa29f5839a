/*
 * Callers build the object with a context, a full URL and a listener, then call fireRequest. Each
 * call creates a fresh Volley queue, adds one GET to it, and stops the queue in whichever callback
 * runs, so every queue serves a single request.
 */
package com.galbeto.jalebi.json;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * A GET of a JSON object from the API server; the answer is handed to the listener on the main thread
 */
public class ServerRequest {

    private Context context;
    private String url;
    private ServerResponseInterface listener;

    public ServerRequest(Context context, String url, ServerResponseInterface listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public void fireRequest() {
        // A new queue for each call; stopping it in both callbacks keeps its worker threads from
        // outliving the request.
        final RequestQueue queue = Volley.newRequestQueue(context);
        // The null body makes this a GET with no JSON payload.
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                listener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                listener.onFailure();
            }
        }));
    }
}

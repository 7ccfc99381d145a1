// Stand-in for the shrunk Volley class com.a.a.a.m: a com.android.volley.toolbox.JsonObjectRequest
// that takes the shrunk callbacks of com.a.a.p and hands Volley's results on to them.
package com.a.a.a;

import com.a.a.p;
import com.a.a.u;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class m extends JsonObjectRequest {

    public m(int method, String url, JSONObject jsonRequest, final p.b<JSONObject> listener, final p.a errorListener) {
        super(method, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new u(error));
            }
        });
    }

    public void a(RetryPolicy retryPolicy) {
        setRetryPolicy(retryPolicy);
    }
}

// Stand-in for the shrunk Volley class com.a.a.u: a com.android.volley.VolleyError that wraps
// the error Volley reported.
package com.a.a;

import com.android.volley.VolleyError;

public class u extends VolleyError {

    public u(VolleyError error) {
        super(error.networkResponse);
        initCause(error);
    }
}

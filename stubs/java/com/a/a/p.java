// Stand-in for the shrunk Volley class com.a.a.p (com.android.volley.Response): only its two
// callback interfaces, under the shrunk names. com.a.a.a.m hands them on to Volley's own.
package com.a.a;

public class p<T> {

    /** Response.Listener */
    public interface b<T> {
        void a(T response);
    }

    /** Response.ErrorListener */
    public interface a {
        void a(u error);
    }
}

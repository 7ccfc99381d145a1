// Stand-in for the shrunk Support Library class android.support.v4.a.i: a Fragment whose
// lifecycle and helper members carry the shrunk names. Every member hands on to
// android.support.v4.app.Fragment.
package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        d();
    }

    public void d() {
        super.onStart();
    }

    @Override
    public void onResume() {
        s();
    }

    public void s() {
        super.onResume();
    }

    @Override
    public void onPause() {
        t();
    }

    public void t() {
        super.onPause();
    }

    @Override
    public void onStop() {
        e();
    }

    public void e() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        f();
    }

    public void f() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        c();
    }

    public void c() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public FragmentActivity k() {
        return getActivity();
    }

    public Context j() {
        return getContext();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public boolean p() {
        return isAdded();
    }

    public Bundle h() {
        return getArguments();
    }

    public void g(Bundle args) {
        setArguments(args);
    }
}

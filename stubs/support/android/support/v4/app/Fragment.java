// Stand-in for the support library's Fragment (v4), written from the app's callers.
// The app calls it under both the real and the obfuscated member names; each pair does the same.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    k activity;
    o manager;
    Bundle arguments;
    View view;
    String tag;

    public Fragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    // onCreateView
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    // onDestroy
    public void s() {
    }

    // onActivityResult, for a(Intent, int)
    public void a(int requestCode, int resultCode, Intent data) {
    }

    // onRequestPermissionsResult, for a(String[], int)
    public void a(int requestCode, String[] permissions, int[] grantResults) {
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) activity;
    }

    // getActivity
    public k j() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    // getContext
    public Context i() {
        return activity;
    }

    public o getFragmentManager() {
        return manager;
    }

    // getFragmentManager
    public o l() {
        return manager;
    }

    public View getView() {
        return view;
    }

    // getView
    public View p() {
        return view;
    }

    public Bundle getArguments() {
        return arguments;
    }

    // getArguments
    public Bundle h() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    // setArguments
    public void g(Bundle args) {
        arguments = args;
    }

    public Resources getResources() {
        return activity.getResources();
    }

    // getResources
    public Resources k() {
        return activity.getResources();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    // getString
    public String a(int resId) {
        return activity.getString(resId);
    }

    // setRetainInstance: nothing to keep here, a recreated activity rebuilds its fragments from class and arguments
    public void c(boolean retain) {
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    // startActivityForResult; the result comes back through a(int, int, Intent)
    public void a(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, manager.requestCode(this, requestCode));
    }

    // requestPermissions; the result comes back through a(int, String[], int[])
    public void a(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, manager.requestCode(this, requestCode));
    }
}

// Stand-in for the support library's Fragment (v4), written from the app's callers.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    FragmentActivity activity;
    FragmentManager manager;
    Bundle arguments;
    View view;
    String tag;

    public Fragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    // For startActivityForResult
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // For requestPermissions
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public FragmentManager getFragmentManager() {
        return manager;
    }

    public View getView() {
        return view;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Resources getResources() {
        // On a detached fragment this throws NullPointerException, where the support library
        // throws IllegalStateException.
        return activity.getResources();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    // Nothing to keep here, a recreated activity rebuilds its fragments from class and arguments
    public void setRetainInstance(boolean retain) {
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    // The result comes back through onActivityResult
    public void startActivityForResult(Intent intent, int requestCode) {
        // The support library throws IllegalArgumentException when requestCode uses bits above the
        // low 16; here FragmentManager.requestCode drops them silently.
        activity.startActivityForResult(intent, manager.requestCode(this, requestCode));
    }

    // The result comes back through onRequestPermissionsResult
    public void requestPermissions(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, manager.requestCode(this, requestCode));
    }
}

/** Stand-in for the app framework's activity base: params, services, dialogs, url navigation (stubs/, not the real framework). */
package com.dianping.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dianping.model.SimpleMsg;

public class DPActivity extends FragmentActivity {

    private Dialog progressDialog;

    /** The application's default SharedPreferences. */
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(DPApplication.instance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    public Object getService(String name) {
        return DPApplication.instance().getService(name);
    }

    /** The host of the dpwed:// link that opened the screen, else the class name. */
    public String getPageName() {
        Uri uri = getIntent() == null ? null : getIntent().getData();
        if (uri != null && uri.getHost() != null) {
            return uri.getHost();
        }
        return getClass().getSimpleName();
    }

    /** The intent's extra of that name, else the query parameter of its URI; null when neither. */
    public String getStringParam(String name) {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras != null && extras.get(name) != null) {
            return String.valueOf(extras.get(name));
        }
        Uri uri = intent.getData();
        if (uri != null && uri.isHierarchical()) {
            return uri.getQueryParameter(name);
        }
        return null;
    }

    /** true for a boolean extra true, or a text "true"/"1" in the extras or the URI query. */
    public boolean getBooleanParam(String name) {
        String value = getStringParam(name);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public void startActivity(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void startActivityForResult(String url, int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }

    public void showProgressDialog(String message) {
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.show();
        progressDialog = dialog;
    }

    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showMessageDialog(SimpleMsg msg) {
        new AlertDialog.Builder(this).setTitle(msg.title()).setMessage(msg.content())
                .setPositiveButton("确定", null).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}

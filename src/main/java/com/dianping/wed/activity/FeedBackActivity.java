/*
 * Collects a free-text feedback message and submits it as a query parameter of a GET request
 * through the mapi service. A text watcher enables the submit button only while the trimmed text
 * is non-empty. Pressing the button both submits and starts a background thread that uploads the
 * locally collected code log. The request field blocks duplicate submissions: it is set when a
 * request is issued and cleared only on failure, because success finishes the activity.
 */
package com.dianping.wed.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.widget.TitleBar;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.model.SimpleMsg;
import com.dianping.util.KeyboardUtils;
import com.dianping.util.Log;
import com.dianping.util.log.FileAppender;
import com.dianping.wed.R;


/**
 * 意见反馈
 */
public class FeedBackActivity extends NovaActivity implements RequestHandler<MApiRequest, MApiResponse>, TextWatcher {
    private static final String TAG = FeedBackActivity.class.getSimpleName();

    /**
     * Fetched lazily on the first submit and reused afterwards.
     */
    private MApiService apiService;

    EditText editContent;

    /**
     * Non-null while a submission is pending; submit returns early in that case.
     */
    private MApiRequest request;

    private Button submit;

    @Override
    protected TitleBar initCustomTitle() {

        return TitleBar.build(this, 100);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.dpwed_feedback);
        // The editor is the real_name view nested inside the feedback_content layout. It is
        // reshaped into a multi-line, top-aligned box at least 11 lines tall.
        editContent = (EditText) findViewById(R.id.feedback_content).findViewById(R.id.real_name);
        editContent.setSingleLine(false);
        editContent.setGravity(Gravity.TOP);
        editContent.setMinLines(11);
        editContent.addTextChangedListener(this);

        submit = (Button) findViewById(R.id.btn_feedback);
        submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                FeedBackActivity.this.submit();

                // 上传本地log
                Thread uploadCodeLogThread = new Thread("Upload_Log_Thread") {
                    @Override
                    public void run() {
                        String log = FileAppender.getInstance().getCodeLog();
                        FileAppender.getInstance().postLog(log, "http://m.api.dianping.com/applog/appcodelog.api");
                    }
                };
                uploadCodeLogThread.start();
            }
        });
        // Starts disabled because the field starts empty; afterTextChanged enables it once text is
        // typed.
        submit.setEnabled(false);

    }

    public void submit() {

        if (request != null) {
            Log.i(TAG, "already requesting");
            return;
        }

        if (apiService == null) {
            apiService = (MApiService) this.getService("mapi");
        }
        try {
            String url = "http://m.api.dianping.com/dpwed/getwedfeedback.bin";
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // appendQueryParameter encodes the message, so characters such as spaces or & are
            // escaped in the query string.
            builder.appendQueryParameter("message", editContent.getText().toString());
            request = BasicMApiRequest.mapiGet(builder.toString(), CacheType.NORMAL);
            apiService.exec(request, this);

            // Shown after exec; both response callbacks dismiss it.
            showProgressDialog("正在提交...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        KeyboardUtils.hideKeyboard(editContent);
    }

    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        // The result is treated as a DPObject whose Tips string, if present, is shown as a toast.
        DPObject msg = (DPObject) resp.result();
        if (msg != null) {
            Toast.makeText(this, msg.getString("Tips"), Toast.LENGTH_SHORT).show();
        }
        // Closes the screen whether or not a tip was shown.
        this.finish();
    }

    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        // Clearing the pending request lets the user submit again.
        request = null;
        SimpleMsg simpleMsg = resp.message();
        if (simpleMsg != null) {
            Log.i(TAG, resp.message().toString());
            Toast.makeText(this, resp.message().toString(), Toast.LENGTH_LONG).show();
        }

    }

    public void afterTextChanged(Editable s) {
        // Checks the trimmed text, so input of only spaces keeps the button disabled.
        if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
            submit.setEnabled(false);
        } else {
            submit.setEnabled(true);
        }
    }

    /**
     * Only afterTextChanged is needed; the other watcher callbacks are intentionally empty.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}

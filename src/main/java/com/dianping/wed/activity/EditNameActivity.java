/*
 * Lets the signed-in user edit their nickname. initView fills the text field from the account
 * profile, and the title bar's save item posts the field text as a profile update. The changed
 * flag is set whenever the trimmed field text differs from the profile nickname. Both the
 * title-bar back button (onClick) and the hardware back key check it and ask for confirmation
 * before discarding. The two response callbacks react only to the pending update request: each
 * dismisses the progress dialog, and success broadcasts the new name and closes the screen.
 */
package com.dianping.wed.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.widget.TitleBar;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.UserProfile;
import com.dianping.util.KeyboardUtils;
import com.dianping.wed.R;

public class EditNameActivity extends NovaActivity implements View.OnClickListener,
                                                          RequestHandler<MApiRequest, MApiResponse> {

    EditText nickNameEt;

    /**
     * Set by save, the back button or the back key once the trimmed text differs from the profile
     * nickname. Only a successful save clears it, so it stays set even if the text is later typed
     * back to the original.
     */
    boolean changed = false;

    /**
     * Field text captured at save time, sent as the newUserName extra of the profile-edit
     * broadcast after success.
     */
    String newUserName;

    /**
     * Kept so both response callbacks can match by identity and ignore any other request delivered
     * to this handler.
     */
    MApiRequest updateProfileReq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.dpwed_activity_editname);

        initView();

        // Routes the inherited left title button to this activity's onClick, which runs the
        // discard-confirmation logic instead of closing directly.
        if (leftTitleButton != null) {
            leftTitleButton.setOnClickListener(this);
        }

        getTitleBar().addRightViewItem(getSaveView(), "save", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfile profile = getAccount();
                if (profile != null) {
                    // Comparing trimmed text means whitespace-only edits do not count, e.g. a
                    // field of "Bob " against a nickname "Bob" leaves changed untouched.
                    if (!nickNameEt.getText().toString().trim().equals(profile.nickName())) {
                        changed = true;
                    }
                    if (!changed) {
                        Toast.makeText(EditNameActivity.this, "您还没有任何修改", Toast.LENGTH_SHORT).show();
                    } else {
                        showProgressDialog("正在保存");
                        // The field text is sent untrimmed together with the profile token; the
                        // progress dialog is dismissed by whichever response callback fires.
                        updateProfileReq = BasicMApiRequest.mapiPost("https://m.api.dianping.com/updateprofile.bin",
                                "token", profile.token(), "nickname", nickNameEt.getText()
                                        .toString());
                        mapiService().exec(updateProfileReq, EditNameActivity.this);
                        newUserName = nickNameEt.getText().toString();
                    }
                }

            }
        });

    }

    View getSaveView() {
        TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.dpwed_titlebar_register, null, false);
        view.setText("保存");

        return view;
    }

    public void onClick(View v) {
        // With no editor or no signed-in account there is nothing to compare, so the screen closes
        // immediately.
        if (nickNameEt == null || getAccount() == null) {
            finish();
            return;
        }
        if (!nickNameEt.getText().toString().trim().equals(getAccount().nickName())) {
            changed = true;
        }
        if (changed) {
            // Confirm finishes the activity; cancel does nothing, keeping the user on the edit
            // screen.
            new AlertDialog.Builder(this).setTitle("提示").setMessage("尚未提交，确定放弃修改吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        } else {
            finish();
        }
    }

    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 100);
    }

    private void initView() {
        nickNameEt = (EditText) findViewById(R.id.real_name);
        if (nickNameEt != null) {
            nickNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Returning false leaves the default editor-action handling in place after
                        // the keyboard is hidden.
                        KeyboardUtils.getSoftKeyboardController(nickNameEt).hide();
                    }
                    return false;
                }
            });
        }

        UserProfile profile = getAccount();
        if (profile != null) {
            // Pre-filling makes the field start equal to the profile nickname, so the change
            // comparisons start out reporting no edit.
            nickNameEt.setText(profile.nickName());
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without an account the back key is consumed and ignored, so the screen stays open.
            if (getAccount() == null) {
                return true;
            }

            if (!nickNameEt.getText().toString().trim().equals(getAccount().nickName())) {
                changed = true;
            }

            if (changed) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("尚未提交，确定放弃修改吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                // Consuming the key defers closing to the dialog's confirm button.
                return true;
            }
        }

        // Unchanged text, and every other key, fall through to default handling, so back closes
        // the screen normally.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Success needs both the matching request and a DPObject result; any other response is
        // ignored here.
        if (req == updateProfileReq && resp.result() instanceof DPObject) {
            dismissDialog();
            Toast.makeText(EditNameActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
            changed = false;
            // 发送更改用户昵称的广播
            Intent profileIntent = new Intent("com.dianping.action.PROFILE_EDIT");
            profileIntent.putExtra("newUserName", newUserName);
            sendBroadcast(profileIntent);

            // A second broadcast, carrying no extras, signals a user edit in general.
            Intent intent = new Intent("com.dianping.action.USER_EDIT");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == updateProfileReq) {
            dismissDialog();
            // A failure without a message only dismisses the dialog, leaving the screen open for
            // another attempt.
            if (resp.message() != null) {
                showMessageDialog(resp.message());
            }
        }
    }

}

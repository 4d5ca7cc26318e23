package com.dianping.wed.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.util.DeviceUtils;
import com.dianping.util.KeyboardUtils;
import com.dianping.util.TextUtils;
import com.dianping.util.encrypt.Base64;
import com.dianping.wed.R;
import com.dianping.wed.widget.NovaWedButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone-and-password login screen that can also require an image code. It watches the text of all
 * three input fields. It handles clicks for both the login button and the image button.
 */
public class LoginDPActivity extends NovaActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse>, TextWatcher {

    NovaWedButton buttonLogin;
    MApiRequest loginRequest;
    MApiRequest userRequest;
    EditText editPhone;
    EditText editCode;
    String newToken;

    boolean hasVerificationCode;
    int verificationCodeLength;
    String ticket;
    MApiRequest verificationCode;
    LinearLayout verifyLayout;
    ImageButton verifyButton;
    EditText verifyEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpwed_activity_logindp);
        initViews();
    }

    /**
     * The login button starts disabled until the text watcher sees input. An image code is
     * requested as soon as the screen opens, with isfirst "1".
     */
    void initViews() {

        buttonLogin = (NovaWedButton) findViewById(R.id.dpwed_button_login);
        buttonLogin.setEnabled(false);
        editCode = (EditText) findViewById(R.id.dpwed_edit_login_code);
        editPhone = (EditText) findViewById(R.id.dpwed_edit_login_phone);
        editCode.addTextChangedListener(this);
        editPhone.addTextChangedListener(this);
        buttonLogin.setOnClickListener(this);

        verifyLayout = (LinearLayout) findViewById(R.id.layout_verify_code);
        verifyButton = (ImageButton) findViewById(R.id.btn_verifycode);
        verifyButton.setOnClickListener(this);
        verifyEdit = (EditText) findViewById(R.id.dpwed_edit_verify_code);
        verifyEdit.addTextChangedListener(this);
        sendVerificationCodeRequest(1);
    }

    /**
     * Any pending image request is aborted first, so the verificationCode field always matches the
     * latest request. isFirst is 1 on screen open and 0 when the user taps the image or a login
     * fails with flag 1.
     */
    void sendVerificationCodeRequest(int isFirst) {
        if (verificationCode != null) {
            mapiService().abort(verificationCode, this, true);
        }
        String url = "http://m.api.dianping.com/mlogin/verifyimage.api";
        verificationCode = BasicMApiRequest.mapiPost(url, "type", "1",
                "isfirst", String.valueOf(isFirst));
        mapiService().exec(verificationCode, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dpwed_button_login) {
            String account = editPhone.getText().toString();
            String password = editCode.getText().toString();
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                // If a code is required but its field is hidden, the first tap only reveals the
                // field. The next tap logs in.
                if (hasVerificationCode && verifyLayout.getVisibility() == View.GONE) {
                    verifyLayout.setVisibility(View.VISIBLE);
                } else {
                    showProgressDialog("正在登录，请稍候");
                    sendLoginRequest();
                }
            } else {

                super.showToast("账号或密码不能为空");
            }
        } else if (v.getId() == R.id.text1) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=http://m.dianping.com/resetpassword/app"));
            startActivity(intent);
        } else if (v.getId() == R.id.btn_verifycode) {
            sendVerificationCodeRequest(0);
        }
    }

    void sendLoginRequest() {
        // Taps while a login is already in flight are ignored. The field is cleared again in both
        // onRequestFinish and onRequestFailed.
        if (loginRequest == null) {
            List<String> params = new ArrayList<String>();
            // The city id needs both a location and a resolved city. Coordinates need only the
            // location.
            if (location() != null && location().city() != null) {
                params.add("locationcityid");
                params.add(location().city().id() + "");
            }
            if (location() != null) {
                params.add("lat");
                params.add(location().latitude() + "");
                params.add("lng");
                params.add(location().longitude() + "");
            }
            // Parameters are flat key/value pairs, so the list must always have an even length.
            params.add("cx");
            params.add(DeviceUtils.cxInfo("login"));
            params.add("type");
            params.add("2");
            params.add("psw");
            params.add(editCode.getText().toString());
            params.add("user");
            params.add(editPhone.getText().toString());
            // ticket ties the typed code to the image it was issued with. Both are sent even when
            // no image has been shown.
            params.add("ticket");
            params.add(ticket);
            params.add("code");
            params.add(verifyEdit.getText().toString());
            loginRequest = mapiPost(this, "https://m.api.dianping.com/dpwed/wedlogin.bin", params.toArray(new String[0]));
            mapiService().exec(loginRequest, this);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {

        // Responses are matched to requests by reference. The phone number and the logged-in flag
        // are saved as soon as login succeeds, before the user request returns.
        if (req == loginRequest) {
            loginRequest = null;
            SharedPreferences.Editor edit = DPActivity.preferences().edit();
            edit.putString("mainLoginPhoneNum", editPhone.getText().toString());
            edit.putBoolean("user_mypage_register_hasLogin", true);
            edit.commit();

            if (resp.result() instanceof DPObject) {
                DPObject result = (DPObject) resp.result();
                // Kept so the user response can be given this token if it comes back without one.
                newToken = result.getString("NewToken");
                sendUserRequest(result.getString("Token"), result.getString("NewToken"));
            }
        } else if (req == userRequest) {
            userRequest = null;
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            if (resp.result() instanceof DPObject) {
                DPObject userSecurityObj = (DPObject) resp.result();
                // An empty NewToken in the user object is replaced with the token from the login
                // response before the account is updated.
                if (TextUtils.isEmpty(userSecurityObj.getString("NewToken"))) {
                    userSecurityObj = userSecurityObj.edit().remove("NewToken").generate().edit().putString("NewToken", newToken).generate();
                }
                accountService().update(userSecurityObj);
            }

            KeyboardUtils.hideKeyboard(editCode);
            dismissDialog();
            setResult(RESULT_OK);
            onBackPressed();
        } else if (req == verificationCode) {
            if (resp.result() instanceof DPObject) {
                DPObject validationObj = (DPObject) resp.result();
                // A new ticket replaces the old one even if the image then fails to decode.
                String base64Pass = validationObj.getString("Image");
                ticket = validationObj.getString("Ticket");
                verificationCodeLength = validationObj.getInt("Piclen");

                if (!android.text.TextUtils.isEmpty(base64Pass)) {

                    try {
                        byte[] bts = Base64.decode(base64Pass);
                        Bitmap bmp = BitmapFactory.decodeByteArray(bts, 0, bts.length);
                        // The image is shown only if it decodes to a bitmap and a ticket came with
                        // it. Otherwise the screen keeps its previous state.
                        if (bmp != null && !android.text.TextUtils.isEmpty(ticket)) {
                            verifyButton.setImageBitmap(bmp);
                            hasVerificationCode = true;
                            verifyLayout.setVisibility(View.VISIBLE);
                            // A new image clears the typed code, so the login button stays
                            // disabled until a code is entered.
                            verifyEdit.setText("");
                            if (TextUtils.isEmpty(verifyEdit.getText().toString())) {
                                buttonLogin.setEnabled(false);
                            } else {
                                buttonLogin.setEnabled(true);
                            }
                        }
                    } catch (Throwable e) {
                        // an undecodable image leaves the current state unchanged
                    }
                }
            }

            // Cleared after every response, whether or not the image was usable.
            verificationCode = null;
        }

    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == loginRequest) {
            dismissDialog();
            loginRequest = null;
            SimpleMsg errorMsg = resp.message();
            // A failed login with flag 1 fetches an image code. The following attempt then
            // requires the code.
            if (errorMsg != null && errorMsg.flag() == 1) {
                sendVerificationCodeRequest(0);
            }

            if (resp.message() != null) {
                Toast.makeText(this, resp.message().content(), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
        } else if (req == userRequest) {
            if (resp.message() != null) {
                Toast.makeText(this, resp.message().toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
            }
            userRequest = null;
            dismissDialog();
        } else if (req == verificationCode) {
            // hasVerificationCode is left unchanged, so an earlier image stays in force.
            verificationCode = null;
            verificationCodeLength = 0;
        }
    }

    /**
     * Any pending user request is aborted before a new one is sent. The cache is disabled so the
     * profile is loaded fresh after login.
     */
    public void sendUserRequest(String token, String newToken) {
        if (userRequest != null)
            mapiService().abort(userRequest, this, true);
        userRequest = BasicMApiRequest.mapiGet("https://m.api.dianping.com/user.bin?token=" + Uri.encode(token) + "&newtoken=" + Uri.encode(newToken)
                + "&userid=0&refresh=true", CacheType.DISABLED);
        mapiService().exec(userRequest, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs for changes in any of the three fields. The button needs a phone and a password, plus a
     * code while the code field is shown.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(editCode.getText().toString()) && !TextUtils.isEmpty(editPhone.getText().toString())) {
            buttonLogin.setEnabled(true);
            // The button is first enabled, then possibly disabled again by the code check.
            if (hasVerificationCode && verifyLayout.getVisibility() == View.VISIBLE) {
                if (!TextUtils.isEmpty(verifyEdit.getText().toString())) {
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setEnabled(false);
                }
            }
        } else {
            buttonLogin.setEnabled(false);
        }

    }

}

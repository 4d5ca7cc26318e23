/*
 * Runs a phone-number login screen that signs a user in with an SMS code and then closes itself.
 * The code button sends a verification request and starts a 60-second countdown; a successful send
 * sets isGetCode, which together with typed code text enables the login button. Login then chains
 * two requests: the login post returns tokens, and those tokens feed a user request whose profile
 * goes to the account service. Each request is tracked in its own field, cleared on finish or
 * failure, so the handlers tell them apart by reference. Sign-up, other-account and third-party
 * logins run as child activities whose OK results close this screen the same way.
 */
package com.dianping.wed.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.base.share.business.ThirdLoginUrl;
import com.dianping.base.widget.TitleBar;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.DeviceUtils;
import com.dianping.util.KeyboardUtils;
import com.dianping.util.TextUtils;
import com.dianping.wed.R;
import com.dianping.wed.agent.MineLoginAgent;
import com.dianping.wed.widget.NovaWedButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NovaActivity
        implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse>,
        SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {

    /**
     * Doubles as the countdown label while disabled; enableCodeButton restores its text.
     */
    Button buttonCode;
    NovaWedButton buttonLogin;
    EditText editPhone;
    EditText editCode;
    /**
     * Carries the NewToken from the login response to the user response, which may lack one.
     */
    String newToken;
    CountDownTimer countDownTimer;
    TextView countryCodeView;
    /**
     * Request codes that onActivityResult routes on; both lead to the same goto-and-close path.
     */
    final int REQUEST_SIGNUP = 1;
    final int REQUEST_LOGINDP = 2;
    /**
     * Set only after a code request succeeds and never reset here, so once any code was sent,
     * typed code text alone enables login.
     */
    boolean isGetCode = false;

    static final String DEFAULT_COUNTRY_CODE = "86";
    static final String COUNTRY_CODE_KEY = "account:countryCode";
    /**
     * Key in the app preferences for the last chosen country code; sendCodeRequest reads it,
     * defaulting to "86".
     */
    private static final String LAST_COUNTRY_CODE = "last_country_code";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpwed_activity_login);
        initViews();
        // A 60 s timer ticking each second; tick labels use whole seconds, e.g. 59999 ms left
        // shows 59, and onFinish re-enables the button.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                buttonCode.setText(millisUntilFinished / 1000 + "秒后重试");
            }

            @Override
            public void onFinish() {
                enableCodeButton();
            }
        };
        getTitleBar().addRightViewItem(getRegisterView(), "register", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://signup"));
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either child flow returning OK means the user is signed in, so the optional goto target
        // opens and this screen closes with result 64033.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SIGNUP://注册
                case REQUEST_LOGINDP:
                    String urlGoto = getStringParam("goto");

                    if (!TextUtils.isEmpty(urlGoto)) {
                        // http(s) targets open inside the in-app web page, with the URL encoded as
                        // its url parameter; dpwed targets are launched directly, and anything
                        // else is ignored.
                        if (urlGoto.startsWith("http") || urlGoto.startsWith("https")) {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=" + Uri.encode(urlGoto))));
                        } else if (urlGoto.startsWith("dpwed")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGoto));
                            startActivity(intent);
                        }
                    }
                    setResult(64033);

                    // Finishes this activity; onBackPressed then skips cancelLogin only if a
                    // profile exists or isFromNative is set.
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }

        // A third-party login child that returns 64033 under MineLoginAgent.REQUESTCODE passes the
        // same code on and closes this screen.
        if (resultCode == 64033 && requestCode == MineLoginAgent.REQUESTCODE) {
            setResult(64033);
            onBackPressed();
        }
    }

    View getRegisterView() {
        return LayoutInflater.from(this).inflate(R.layout.dpwed_titlebar_register, null, false);
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 100);
    }

    void initViews() {
        buttonCode = (Button) findViewById(R.id.dpwed_button_code);
        buttonLogin = (NovaWedButton) findViewById(R.id.dpwed_button_login);
        buttonLogin.setEnabled(false);
        editCode = (EditText) findViewById(R.id.dpwed_edit_login_code);
        editCode.addTextChangedListener(this);
        editPhone = (EditText) findViewById(R.id.dpwed_edit_login_phone);
        countryCodeView = (TextView) findViewById(R.id.dpwed_country_code_view);
        buttonCode.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);

        findViewById(R.id.thirdlogin_qq).setOnClickListener(this);
        findViewById(R.id.thirdlogin_wechat).setOnClickListener(this);
        findViewById(R.id.text1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The code button is disabled even when a code request is still pending and no new one is
        // sent.
        if (v.getId() == R.id.dpwed_button_code) {
            sendCodeRequest();
            disableCodeButton();
        } else if (v.getId() == R.id.dpwed_button_login) {
            // The dialog is dismissed only by the login or user request handlers, both on finish
            // and on failure.
            showProgressDialog("正在登录，请稍候");
            sendLoginRequest();
        } else if (v.getId() == R.id.dpwed_country_code_view) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("dpwed://web?url=http://m.dianping.com/login/choosecountry")));
        } else if (v.getId() == R.id.text1) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://logindp"));
            startActivityForResult(intent, REQUEST_LOGINDP);
        } else if (v.getId() == R.id.thirdlogin_qq) {
            // QQ and WeChat differ only in the number passed to getThirdLoginUrl (32 or 64); both
            // run as a child under MineLoginAgent.REQUESTCODE with isFromNative set.
            String url = ThirdLoginUrl.getThirdLoginUrl(32);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("dpwed://loginweb"));
            intent.putExtra("url", url);
            intent.putExtra("isFromNative", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            super.startActivityForResult(intent, MineLoginAgent.REQUESTCODE);
        } else if (v.getId() == R.id.thirdlogin_wechat) {
            String url = ThirdLoginUrl.getThirdLoginUrl(64);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("dpwed://loginweb"));
            intent.putExtra("url", url);
            intent.putExtra("isFromNative", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            super.startActivityForResult(intent, MineLoginAgent.REQUESTCODE);
        }
    }

    /**
     * Non-null while a code request is in flight, which makes repeat sends a no-op until a handler
     * clears it.
     */
    MApiRequest codeRequest;

    void sendCodeRequest() {
        if (codeRequest == null) {
            Uri.Builder builder = Uri.parse("http://m.api.dianping.com/dpwed/wedsendverificationcode.bin").buildUpon();
            builder.appendQueryParameter("phonenum", editPhone.getText().toString());
            builder.appendQueryParameter("type", "1");
            // The country code comes from preferences written by setCountryCode, not from the text
            // view.
            builder.appendQueryParameter("countrycode", DPActivity.preferences().getString(LAST_COUNTRY_CODE, DEFAULT_COUNTRY_CODE));

            // Cache is disabled so each tap really reaches the server.
            codeRequest = mapiGet(this, builder.toString(), CacheType.DISABLED);
            mapiService().exec(codeRequest, this);
        }
    }

    MApiRequest loginRequest;

    // wedlogin
    void sendLoginRequest() {
        // Guarded like sendCodeRequest, so a second tap while a login is pending sends nothing.
        if (loginRequest == null) {
            // A flat list of alternating keys and values, e.g. type, 1, code, the typed code,
            // handed to mapiPost as a String array.
            ArrayList<String> params = new ArrayList<String>();

            // City and coordinates are added only when a location is known; the rest are always
            // sent.
            if (location() != null && location().city() != null) {
                params.add("locationcityid");
                params.add("" + location().city().id());
            }

            if (location() != null) {
                params.add("lat");
                params.add("" + location().latitude());
                params.add("lng");
                params.add("" + location().longitude());
            }

            params.add("cx");
            params.add(DeviceUtils.cxInfo("login"));
            params.add("type");
            params.add("1");
            params.add("code");
            params.add(editCode.getText().toString());
            params.add("user");
            params.add(editPhone.getText().toString());

            loginRequest = mapiPost(this, "https://m.api.dianping.com/dpwed/wedlogin.bin", params.toArray(new String[]{}));
            mapiService().exec(loginRequest, this);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Handlers route by comparing req with the tracked fields, so each field must still point
        // at its request when the reply arrives.
        if (req == codeRequest) {
            Toast.makeText(this, "获取验证码成功", Toast.LENGTH_SHORT).show();
            codeRequest = null;
            isGetCode = true;
        } else if (req == loginRequest) {
            loginRequest = null;
            // Saves the phone number and a has-logged-in flag before the tokens are checked, so
            // they are stored even if the result is not a DPObject.
            SharedPreferences.Editor edit = DPActivity.preferences().edit();
            edit.putString("mainLoginPhoneNum", editPhone.getText().toString());
            edit.putBoolean("user_mypage_register_hasLogin", true);
            edit.commit();

            if (resp.result() instanceof DPObject) {
                DPObject result = (DPObject) resp.result();
                newToken = result.getString("NewToken");
                // Only a DPObject result starts the user request; any other result leaves the
                // dialog open and the screen waiting.
                sendUserRequest(result.getString("Token"), result.getString("NewToken"));
            }
        } else if (req == userRequest) {
            userRequest = null;

            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            // user api 返回user信息
            if (resp.result() instanceof DPObject) {
                DPObject userSecurityObj = (DPObject) resp.result();
                // When the user response has an empty NewToken, it is removed and replaced with
                // the one saved from the login response before the account service stores the
                // object.
                if (TextUtils.isEmpty(userSecurityObj.getString("NewToken"))) {
                    userSecurityObj = userSecurityObj.edit().remove("NewToken").generate();
                    userSecurityObj = userSecurityObj.edit().putString("NewToken", newToken).generate();
                }
                accountService().update(userSecurityObj);
            }
            // Hides the keyboard and dismisses the dialog before navigating away, so neither is
            // left over this screen.
            KeyboardUtils.hideKeyboard(editCode);
            dismissDialog();

            String urlGoto = getStringParam("goto");

            if (!TextUtils.isEmpty(urlGoto)) {
                if (urlGoto.startsWith("http") || urlGoto.startsWith("https")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dpwed://web?url=" + Uri.encode(urlGoto))));
                } else if (urlGoto.startsWith("dpwed")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGoto));
                    startActivity(i);
                }
            }
            // Same close path as onActivityResult: open the goto target, set 64033 and finish.
            setResult(64033);
            onBackPressed();
        }
    }

    MApiRequest userRequest;

    /**
     * Aborts any user request still pending first, so only the newest one is tracked and answered.
     */
    public void sendUserRequest(String token, String newToken) {
        if (userRequest != null) {
            mapiService().abort(userRequest, this, true);
        }

        // Both tokens are URL-encoded and sent with userid=0 and refresh=true; caching is
        // disabled.
        userRequest = BasicMApiRequest.mapiGet("https://m.api.dianping.com/user.bin?token=" + Uri.encode(token) + "&newtoken=" + Uri.encode(newToken) + "&userid=0&refresh=true", CacheType.DISABLED);
        mapiService().exec(userRequest, this);
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == codeRequest) {
            // A failed code request re-enables the button at once, stopping the countdown, and
            // clears the field so the user can retry.
            enableCodeButton();
            if (resp.message() != null) {
                Toast.makeText(this, resp.message().toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
            }
            codeRequest = null;
        } else if (req == loginRequest) {
            // Server messages are shown as given; a stock text is shown only when none arrives.
            if (resp.message() != null) {
                Toast.makeText(this, resp.message().toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
            }
            loginRequest = null;
            dismissDialog();
        } else if (req == userRequest) {
            if (resp.message() != null) {
                Toast.makeText(this, resp.message().toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
            }
            userRequest = null;
            dismissDialog();
        }
    }

    /**
     * disableCodeButton and enableCodeButton keep button state and timer in step, with the timer's
     * onFinish calling enableCodeButton.
     */
    void disableCodeButton() {
        buttonCode.setEnabled(false);
        countDownTimer.start();
    }

    void enableCodeButton() {
        buttonCode.setEnabled(true);
        buttonCode.setText("获取验证码");
        countDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the pending login when this screen finishes with no profile, unless the launcher
        // set isFromNative.
        if (isFinishing() && accountService() != null && accountService().profile() == null && !getBooleanParam("isFromNative")) {
            ((DefaultAccountService) accountService()).cancelLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks that would touch the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Empty codes are ignored; a code like "852" shows as "+852" and becomes the stored last code.
     */
    public void setCountryCode(String code, TextView codeView) {
        if (!android.text.TextUtils.isEmpty(code)) {
            codeView.setText("+" + code);
            DPActivity.preferences().edit().putString(LAST_COUNTRY_CODE, code).commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs whenever the country picker page writes its choice into the shared storage.
        if (COUNTRY_CODE_KEY.equals(key)) {
            setCountryCodeFromPreference(sharedPreferences, countryCodeView);
        }
    }

    public void setCountryCodeFromPreference(SharedPreferences webPreferences, TextView countryCodeView) {
        // The stored value is JSON; for {"code":"852"} the code is 852, while bad JSON or a
        // missing code leaves the view and stored code as they are.
        String json = webPreferences.getString(COUNTRY_CODE_KEY, "");
        if (!android.text.TextUtils.isEmpty(json)) {
            try {
                String code = new JSONObject(json).optString("code");
                if (!android.text.TextUtils.isEmpty(code)) {
                    setCountryCode(code, countryCodeView);
                }
            } catch (JSONException e) {
                // NOOP
            }
        } else {
            // With no JSON stored, the view shows the last saved code, or "86" if none was saved.
            setCountryCode(DPActivity.preferences().getString(LAST_COUNTRY_CODE, DEFAULT_COUNTRY_CODE), countryCodeView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach ties the listener to the window's
        // life; the first read syncs the view at once.
        SharedPreferences webPreferences = getSharedPreferences("jsbridge_storage", MODE_PRIVATE);
        webPreferences.registerOnSharedPreferenceChangeListener(this);
        setCountryCodeFromPreference(webPreferences, countryCodeView);
    }

    @Override
    public void onDetachedFromWindow() {
        getSharedPreferences("jsbridge_storage", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the code field has this watcher, so editing the phone number never re-checks the
        // button.
        if (!TextUtils.isEmpty(editCode.getText().toString()) && isGetCode) {
            buttonLogin.setEnabled(true);
        } else {
            buttonLogin.setEnabled(false);
        }
    }
}

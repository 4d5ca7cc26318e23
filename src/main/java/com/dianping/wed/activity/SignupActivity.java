/*
 * Registers an account by phone number: the user requests an SMS verification code, fills in
 * phone, code and password, and submits. The code, signup and user-profile requests share one pair
 * of callbacks, which tell them apart by comparing the incoming request with the codeRequest,
 * signupRequest and userRequest fields. A successful signup sends the user request with the
 * returned tokens; its result updates the account and the screen closes with RESULT_OK. A country
 * code chosen in a web page arrives through the jsbridge_storage preferences and is mirrored into
 * the view and the app preferences, where signup reads it.
 */
package com.dianping.wed.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.base.app.NovaActivity;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.DeviceUtils;
import com.dianping.util.KeyboardUtils;
import com.dianping.wed.R;
import com.dianping.wed.widget.NovaWedButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checkbox, network, preference and text listener, so this one instance is
 * registered with every view and service it uses.
 */
public class SignupActivity extends NovaActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		RequestHandler<MApiRequest, MApiResponse>,
		SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {
	/**
	 * Used when no country code has been stored under LAST_COUNTRY_CODE.
	 */
	static final String DEFAULT_COUNTRY_CODE = "86";
	/**
	 * Key in the jsbridge_storage preferences whose value is a JSON object with a code field.
	 */
	static final String COUNTRY_CODE_KEY = "account:countryCode";
	/**
	 * Key in the app preferences for the last country code shown; setCountryCode writes it and
	 * sendRegisterRequest reads it.
	 */
	private static final String LAST_COUNTRY_CODE = "last_country_code";
	Button buttonCode;
	NovaWedButton buttonLogin;
	EditText editPhone;
	EditText editCode;
	EditText editPassword;
	CheckBox principleBox;
	TextView principleView;
	TextView countryCodeView;
	/**
	 * Each request field is non-null only while that request is in flight. The send methods check
	 * it to avoid duplicates, and the callbacks reset it to null.
	 */
	MApiRequest codeRequest;
	MApiRequest signupRequest;
	MApiRequest userRequest;
	CountDownTimer countDownTimer;
	/**
	 * NewToken from the signup response, kept so it can fill in the user object if the user
	 * response lacks one.
	 */
	String newToken;
	/**
	 * Set once a verification code has been sent successfully; until then the submit button stays
	 * disabled.
	 */
	boolean isGetCode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpwed_activity_signup);
		initViews();

		// A sixty-second cooldown that ticks every second. For example, at 45000 ms left the
		// button shows 45 followed by the retry text; when it finishes, the button is enabled
		// again.
		countDownTimer = new CountDownTimer(60000L, 1000L) {
			public void onTick(long millisUntilFinished) {
				buttonCode.setText(millisUntilFinished / 1000L + "秒后重试");
			}

			public void onFinish() {
				enableCodeButton();
			}
		};
	}

	void initViews() {
		buttonCode = (Button) findViewById(R.id.dpwed_button_code);
		buttonLogin = (NovaWedButton) findViewById(R.id.dpwed_button_login);
		// Starts disabled; afterTextChanged enables it only when isGetCode is set and all three
		// fields are filled.
		buttonLogin.setEnabled(false);
		editCode = (EditText) findViewById(R.id.dpwed_edit_login_code);
		editCode.addTextChangedListener(this);
		editPhone = (EditText) findViewById(R.id.dpwed_edit_login_phone);
		editPhone.addTextChangedListener(this);
		editPassword = (EditText) findViewById(R.id.dpwed_edit_login_psw);
		editPassword.addTextChangedListener(this);

		countryCodeView = (TextView) findViewById(R.id.dpwed_country_code_view);

		principleView = (TextView) findViewById(R.id.textview_principle);
		principleBox = (CheckBox) findViewById(R.id.checkbox_principle);
		principleBox.setOnCheckedChangeListener(this);
		// The agreement starts accepted; onClick refuses to submit if the user unchecks it.
		principleBox.setChecked(true);

		principleView.setOnClickListener(this);
		buttonCode.setOnClickListener(this);
		buttonLogin.setOnClickListener(this);
		countryCodeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// An empty phone number only shows a toast; otherwise the code request goes out and the
		// button starts its cooldown.
		if (v.getId() == R.id.dpwed_button_code) {
			String phoneNum = editPhone.getText().toString();
			if (TextUtils.isEmpty(phoneNum)) {
				super.showToast("手机号不能为空");
			} else {
				sendCodeRequest();
				disableCodeButton();
			}
		}

		else if (v.getId() == R.id.dpwed_button_login) {
			if (!principleBox.isChecked())
				showToast("必须同意用户使用协议");
			else {
				String phoneNum = editPhone.getText().toString();
				String verifiCode = editCode.getText().toString();
				String psw = editPassword.getText().toString();
				if (!(TextUtils.isEmpty(phoneNum))
						&& !(TextUtils.isEmpty(verifiCode))
						&& !(TextUtils.isEmpty(psw))) {
					// The dialog is dismissed when signup fails, or when the later user request
					// finishes or fails.
					showProgressDialog("正在注册，请稍候");
					sendRegisterRequest();
				} else {
					super.showToast("手机号,验证码或密码不能为空");
				}
			}
		} else if (v.getId() == R.id.dpwed_country_code_view) {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri
					.parse("dpwed://web?url=http://m.wedapp.example/login/choosecountry")));
		} else if (v.getId() == R.id.textview_principle) {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri
					.parse("dpwed://web?url=http://www.wedapp.example/aboutus/useragreement")));
		}

	}

	void sendRegisterRequest() {
		// A second tap while a signup is pending sends nothing.
		if(signupRequest==null){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Reads the code mirrored by setCountryCode, defaulting to 86.
			String countryCode = DPActivity.preferences().getString(
					LAST_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
			params.add(new BasicNameValuePair("countrycode", countryCode));
			params.add(new BasicNameValuePair("user", editPhone.getText()
					.toString()));
			params.add(new BasicNameValuePair("psw", editPassword.getText()
					.toString()));
			params.add(new BasicNameValuePair("code", editCode.getText()
					.toString()));
			params.add(new BasicNameValuePair("cx", DeviceUtils
					.cxInfo("register")));
			// Coordinates are sent only when the location service has a location; otherwise lat
			// and lng are left out.
			DPObject location = DPApplication.instance()
					.locationService().location();
			if (location != null) {
				params.add(new BasicNameValuePair("lat", String
						.valueOf(location.getDouble("Lat"))));
				params.add(new BasicNameValuePair("lng", String
						.valueOf(location.getDouble("Lng"))));
			}
			// Posted as a form body with caching disabled.
			signupRequest = new BasicMApiRequest(
					"https://m.api.wedapp.example/dpwed/wedsignup.bin",
					"POST", new MApiFormInputStream(params),
					CacheType.DISABLED, false, null);
			mapiService().exec(signupRequest, SignupActivity.this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	void sendCodeRequest() {
		if(codeRequest==null){
			Uri.Builder builder = Uri
					.parse("http://m.api.wedapp.example/dpwed/wedsendverificationcode.bin")
					.buildUpon();
			builder.appendQueryParameter("phonenum", editPhone.getText()
					.toString());
			builder.appendQueryParameter("type", "2");
			codeRequest = mapiGet(SignupActivity.this, builder.toString(),
					CacheType.DISABLED);
			mapiService().exec(codeRequest, SignupActivity.this);
		}
	}

	void disableCodeButton() {
		buttonCode.setEnabled(false);
		countDownTimer.start();
	}

	/**
	 * Also cancels the timer, so calling this from the failure path ends the cooldown early and
	 * onFinish does not run.
	 */
	void enableCodeButton() {
		buttonCode.setEnabled(true);
		buttonCode.setText("获取验证码");
		countDownTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps ticks from writing to the button after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * For example, a stored value of {"code":"852"} shows +852 and stores 852. An empty value
	 * falls back to the last stored code or 86; malformed JSON or a missing code leaves the view
	 * unchanged.
	 */
	public void setCountryCodeFromPreference(SharedPreferences webPreferences,
			TextView countryCodeView) {
		String value = webPreferences.getString(COUNTRY_CODE_KEY, "");
		if (!TextUtils.isEmpty(value)) {
			try {
				String countryCode = (new JSONObject(value)).optString("code");
				if (!TextUtils.isEmpty(countryCode)) {
					setCountryCode(countryCode, countryCodeView);
				}
			} catch (JSONException e) {
			}
		} else {
			setCountryCode(DPActivity.preferences().getString(
					LAST_COUNTRY_CODE, DEFAULT_COUNTRY_CODE), countryCodeView);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listens for preference changes while attached, and reads the current value once so the
		// view is correct before any change arrives.
		SharedPreferences webPreferences = getSharedPreferences(
				"jsbridge_storage", MODE_PRIVATE);
		webPreferences.registerOnSharedPreferenceChangeListener(this);
		setCountryCodeFromPreference(webPreferences, countryCodeView);
	}

	@Override
	public void onDetachedFromWindow() {
		// Unregisters from the same preferences file, pairing with onAttachedToWindow.
		SharedPreferences webPreferences = getSharedPreferences(
				"jsbridge_storage", MODE_PRIVATE);
		webPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {
		// Requests are matched by identity, so each field must still hold its request when the
		// callback arrives.
		if (request == codeRequest) {
			Toast.makeText(this, "获取验证码成功", Toast.LENGTH_SHORT).show();
			codeRequest = null;
			isGetCode = true;
		} else if (request == signupRequest) {
			signupRequest = null;
			Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor edit = DPActivity.preferences().edit();
			edit.putString("mainLoginPhoneNum", editPhone.getText().toString());
			// The phone number and a registered flag are saved as soon as signup succeeds, before
			// the user request runs.
			edit.putBoolean("user_mypage_register_hasLogin", true);
			edit.commit();
			// Without a DPObject result, no user request is sent.
			if (response.result() instanceof DPObject) {
				DPObject result = (DPObject) response.result();
				newToken = result.getString("NewToken");
				sendUserRequest(result.getString("Token"),
						result.getString("NewToken"));
			}
		} else if (request == userRequest) {
			userRequest = null;
			if (response.result() instanceof DPObject) {
				DPObject user = (DPObject) response.result();
				// If the user response has no NewToken, the one kept from signup is put in its
				// place before the account is updated.
				if (com.dianping.util.TextUtils.isEmpty(user
						.getString("NewToken")))
					user = user.edit().remove("NewToken").generate().edit()
							.putString("NewToken", newToken).generate();
				accountService().update(user);
			}
			KeyboardUtils.hideKeyboard(editCode);
			dismissDialog();
			// RESULT_OK tells the caller that signup and login completed; the screen then closes.
			this.setResult(RESULT_OK);
			this.onBackPressed();
		}
	}

	public void sendUserRequest(String token, String newToken) {
		// Any earlier user request is aborted, so only the latest one can reach the callbacks.
		if (userRequest != null) {
			mapiService().abort(userRequest, this, true);
		}
		// Tokens are URL-encoded because they go into the query string.
		userRequest = BasicMApiRequest
				.mapiGet("https://m.api.wedapp.example/user.bin?token=" + Uri.encode(token)
						+ "&newtoken=" + Uri.encode(newToken)
						+ "&userid=0&refresh=true", CacheType.DISABLED);

		mapiService().exec(userRequest, this);
	}

	/**
	 * Each failure shows the server message if there is one, otherwise a fixed retry text, and
	 * clears the matching field so the action can be tried again.
	 */
	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		if (request == codeRequest) {
			enableCodeButton();
			if (response.message() != null)
				Toast.makeText(this, response.message().toString(),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "获取验证码失败，请重试", Toast.LENGTH_SHORT)
						.show();
			codeRequest = null;
		} else if (request == signupRequest) {
			dismissDialog();
			signupRequest = null;
			if (response.message() != null)
				Toast.makeText(this, response.message().toString(),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
		} else if (request == userRequest) {
			// Signup has already succeeded at this point, and the screen stays open after a failed
			// user request.
			if (response.message() != null)
				Toast.makeText(this, response.message().toString(),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
			userRequest = null;

			dismissDialog();
		}
	}

	public void setCountryCode(String country,
			TextView countryCodeView) {
		// Empty codes are ignored, leaving both the view and the stored code as they were.
		if (!TextUtils.isEmpty(country)) {
			countryCodeView.setText("+" + country);
			DPActivity.preferences().edit()
					.putString(LAST_COUNTRY_CODE, country).commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only changes to the country key are handled.
		if (COUNTRY_CODE_KEY.equals(key))
			setCountryCodeFromPreference(sharedPreferences, countryCodeView);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start,
			int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after any edit to the phone, code or password field. The button state is rechecked
		// only on such edits, so it reflects isGetCode as it stood at the last keystroke.
		if (isGetCode && !TextUtils.isEmpty(editCode.getText().toString())
				&& !TextUtils.isEmpty(editPassword.getText().toString())
				&& !TextUtils.isEmpty(editPhone.getText().toString()))
			buttonLogin.setEnabled(true);
		else
			buttonLogin.setEnabled(false);
	}
}

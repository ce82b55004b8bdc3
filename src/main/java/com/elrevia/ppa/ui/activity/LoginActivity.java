/*
 * Phone-number and text-code sign-in screen. Text watchers on both inputs enable the send-code and
 * login buttons only when the phone field holds 11 characters and the code field 6. onAuthClick
 * checks the number, asks the presenter for a code and runs a 60-second countdown on the send
 * button. The countdown Timer's field also tells the phone watcher that a countdown is running.
 * onLoginClick hands phone and code to the presenter, whose replies arrive in onResult, and
 * onDestroy stops any countdown still running.
 */
package com.elrevia.ppa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.R;
import com.elrevia.ppa.presenter.AccountPresenter;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.ui.widget.Icon;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {
    Button loginButton;
    Button authButton;
    EditText phoneInput;
    EditText authCodeInput;
    TextView serverText;
    TextView privacyText;
    Icon backIcon;
    ImageView clearButton;
    /**
     * Seconds shown on the send button during the countdown; onAuthClick resets it to 60 before
     * each new countdown.
     */
    int countdownSeconds = 60;
    /**
     * Non-null only while a countdown is running; the phone watcher reads it to keep the send
     * button disabled until the countdown ends.
     */
    Timer countdownTimer;
    private AccountPresenter accountPresenter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        accountPresenter = new AccountPresenterImpl<>(activity);
    }

    private void initViews() {
        authButton = findViewById(R.id.btn_send);
        loginButton = findViewById(R.id.btn_login);
        phoneInput = findViewById(R.id.et_phone);
        authCodeInput = findViewById(R.id.et_auth);
        backIcon = findViewById(R.id.tv_back);
        privacyText = findViewById(R.id.tv_privacy);
        serverText = findViewById(R.id.tv_server);
        // Waits for the first layout pass so the input is attached before the keyboard is
        // requested.
        phoneInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself at once so the keyboard is opened only once, not on every later
                // layout.
                phoneInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The 100 ms delay gives the window time to settle before the keyboard is shown.
                phoneInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(phoneInput);
                    }
                }, 100);
            }
        });
        clearButton = findViewById(R.id.iv_clear);
        setViewVisibility(clearButton, View.GONE);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
        authCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same test appears in the phone watcher, so the login button is right
                // whichever field is edited last; for example a 6-character code with a
                // 10-character phone leaves it disabled.
                if (s.length() == 6 && phoneInput.getText().length() == 11) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 11) {
                    // A full-length number enables the send button only if no countdown is
                    // running; the purple styling is applied in both cases.
                    if (countdownTimer == null)
                        authButton.setEnabled(true);
                    else
                        authButton.setEnabled(false);
                    authButton.setTextColor(getResources().getColor(R.color.theme_purple));
                    authButton.setBackgroundResource(R.drawable.round_bg_purple_line);
                } else {
                    authButton.setEnabled(false);
                    authButton.setTextColor(getResources().getColor(R.color.bg_gray_auth_code));
                    authButton.setBackgroundResource(R.drawable.round_bg_white_line);
                }
                if (s.length() == 11 && authCodeInput.getText().length() == 6) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
                // The clear button appears only when there is text to clear.
                if (s.length() > 0) {
                    setViewVisibility(clearButton, View.VISIBLE);
                } else {
                    setViewVisibility(clearButton, View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void onClearText(View view) {
        if (phoneInput != null) {
            // Setting empty text fires the phone watcher, which hides the clear button and
            // disables the send and login buttons.
            phoneInput.setText("");
        }
    }

    /**
     * Runs three checks in order: empty number, bad format, then network. A failure only shows a
     * toast, so no code is requested and no countdown starts.
     */
    public void onAuthClick(View view) {
        String phoneString = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneString)) {
            AppUtils.showToast(activity, getString(R.string.tip_input_phone_number));
        } else if (!isValidPhone(phoneString)) {
            AppUtils.showToast(activity, getString(R.string.tip_input_phone_number_error));
        } else {
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showToast(activity, this.getResources().getString(R.string.no_network));
                return;
            }
            // The code request goes out before the countdown starts, so its reply reaches onResult
            // apart from the countdown.
            accountPresenter.getAuthCode(phoneString);
            countdownSeconds = 60;
            countdownTimer = new Timer();
            // First tick at 0 ms, then one every 1000 ms. Ticks run on the Timer's thread, so each
            // one moves to the UI thread before touching the button.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Trace: tick 1 shows "60s" and leaves 59, and tick 60 shows "1s" and
                            // leaves 0. Tick 61, about 60 s after the click, restores the button
                            // and ends the countdown.
                            if (countdownSeconds == 0) {
                                authButton.setText(R.string.btn_reset_input);
                                authButton.setTextColor(getResources().getColor(R.color.theme_purple));
                                authButton.setBackgroundResource(R.drawable.round_bg_purple_line);
                                authButton.setEnabled(true);
                                countdownTimer.cancel();
                                countdownTimer.purge();
                                // Clearing the field lets the phone watcher enable the send button
                                // again for a full number.
                                countdownTimer = null;
                            } else {
                                authButton.setText(countdownSeconds-- + "s");
                            }
                        }
                    });
                }
            }, 0, 1000);
            // Disabled right away so the button can't be tapped again during the countdown.
            authButton.setEnabled(false);
            authButton.setTextColor(getResources().getColor(R.color.theme_purple));
            authButton.setBackgroundResource(R.drawable.round_bg_purple_line);
        }
    }

    public void onLoginClick(View view) {
        String phoneString = phoneInput.getText().toString();
        String code = authCodeInput.getText().toString();
        // Only emptiness is checked here; the watchers already keep the button disabled unless the
        // lengths are 11 and 6.
        if (TextUtils.isEmpty(phoneString)) {
            AppUtils.showToast(activity, getString(R.string.tip_input_phone_number));
        } else if (TextUtils.isEmpty(code)) {
            AppUtils.showToast(activity, getString(R.string.tip_input_verification_code));
        } else {
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showToast(activity, this.getResources().getString(R.string.no_network));
                return;
            }
            // The result arrives later through onResult, not as a return value.
            accountPresenter.login(phoneString, code);
        }
    }

    public void onServerClick(View view) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("title", getString(R.string.title_service_protocol));
        intent.putExtra("url", "http://www.vendor.example/ap/agreement.html");
        startActivity(intent);
    }

    public void onPrivacyClick(View view) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("title", getString(R.string.title_privacy));
        intent.putExtra("url", "http://www.vendor.example/ap/privacy.html");
        startActivity(intent);
    }

    @Override
    public <T> void onResult(int msgWhat, T object) {
        // The superclass handles the result first; the branches below add this screen's steps.
        super.onResult(msgWhat, object);
        switch (msgWhat) {
            // Stores three sync flags, marks the session active on the application object, then
            // opens HomeActivity.
            case 1: {
                PrefsUtils.putValue(activity, "is_need_login_sync", true);
                PrefsUtils.putValue(activity, "no_need_get_server_data", false);
                PrefsUtils.putValue(activity, "is_allow_sync_no_user_count", false);
                PhysiologyApplication.getInstance().sessionActive = true;
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                break;
            }
            // Only shows a toast; the countdown started in onAuthClick is left running.
            case 16: {
                AppUtils.showToast(activity, getString(R.string.tip_send_success));
                break;
            }
        }
    }

    /**
     * 判断手机号码是否合理
     *
     * @param phoneNumbers
     */
    public boolean isValidPhone(String phoneNumbers) {
        // Matches exactly 11 digits: a leading 1, a second digit of 3, 4, 5, 7 or 8, then nine
        // digits.
        String tel = "^[1][34578][0-9]{9}$";
        // The whole string must match, so for example 13812345678 passes while 12812345678 or a
        // 12-digit number fails.
        Pattern pattern = Pattern.compile(tel);
        Matcher matcher = pattern.matcher(phoneNumbers);

        return matcher.matches();
    }

    @Override
    protected void onDestroy() {
        // Stops the Timer so no further ticks post button updates after the screen is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        super.onDestroy();
    }
}

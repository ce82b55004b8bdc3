package com.elrevia.ppa.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevia.ppa.R;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.ui.widget.switchbutton.SwitchButton;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.ImageUtils;
import com.elrevia.ppa.utils.PrefsUtils;
import com.elrevia.ppa.utils.UserStateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * apiId of the avatar upload. Its result is the image URL.
	 */
	private static final int API_UPLOAD_HEADER = 24;

	private TextView accountText;
	private View userLayout;
	private ImageView headImage;
	private SwitchButton periodSwitch;
	private SwitchButton ovulateSwitch;
	private AccountPresenterImpl<Void> accountPresenter;
	/**
	 * the clipped avatar file and the URL it was uploaded to
	 */
	private String clipPath, headUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		accountPresenter = new AccountPresenterImpl<>(activity);
		accountText = findViewById(R.id.tv_setting_account);
		userLayout = findViewById(R.id.ll_setting_user);
		headImage = findViewById(R.id.iv_setting_head);
		periodSwitch = findViewById(R.id.sb_setting_period);
		ovulateSwitch = findViewById(R.id.sb_setting_ovulate);
		// The stored state is set before the listeners are attached, so it is not sent back.
		periodSwitch.setChecked(PrefsUtils.getValue(activity, Integer.class, "periodRemind") == 1);
		ovulateSwitch.setChecked(PrefsUtils.getValue(activity, Integer.class, "ovulateRemind") == 1);
		periodSwitch.setAnimationDuration(300);
		ovulateSwitch.setAnimationDuration(300);
		periodSwitch.setOnCheckedChangeListener(this);
		ovulateSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAccount();
	}

	/**
	 * Logged out, the account row offers log in and the avatar and reminder rows are hidden.
	 */
	private void refreshAccount() {
		boolean loggedIn = UserStateUtils.isLoggedIn(activity);
		accountText.setText(loggedIn ? R.string.setting_logout : R.string.setting_login);
		setViewVisibility(userLayout, loggedIn ? View.VISIBLE : View.GONE);
		String url = PrefsUtils.getValue(activity, String.class, "HeadPortrait");
		if (loggedIn && !TextUtils.isEmpty(url)) {
			ImageUtils.loadAvatar(activity, url, headImage);
		} else {
			headImage.setImageResource(R.mipmap.user_header_default);
		}
	}

	public void onClickAccount(View view) {
		if (UserStateUtils.isLoggedIn(activity)) {
			// logout clears the user's prefs at once, so the rows follow without waiting for /login/logout.
			accountPresenter.logout(true);
			refreshAccount();
		} else {
			LoginActivity.start(activity);
		}
	}

	public void onClickAvatar(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 1001);
	}

	public void onClickPeriodSet(View view) {
		startActivity(new Intent(activity, PeriodSetActivity.class));
	}

	public void onClickReport(View view) {
		startActivity(new Intent(activity, ReportActivity.class));
	}

	public void onClickAbout(View view) {
		startActivity(new Intent(activity, AboutActivity.class));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 22 switches the period reminder and 23 the ovulation reminder; 1 is on.
		accountPresenter.remindSwitch(buttonView == periodSwitch ? 22 : 23, isChecked ? 1 : 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1001) {
			// ClipActivity takes a file path, so the picked image is copied to the cache first, each
			// pick to a file of its own: Glide keeps the picture it loaded from a path.
			try {
				Intent clip = new Intent(activity, ClipActivity.class);
				clip.putExtra("path", copyToCache(data.getData()));
				startActivityForResult(clip, 1002);
			} catch (IOException e) {
				AppUtils.showToast(activity, getString(R.string.tip_load_picture_failed));
			}
		} else if (requestCode == 1002) {
			// The clipped file is uploaded once the image token comes back (18).
			clipPath = data.getStringExtra("path");
			accountPresenter.getHeaderToken();
		}
	}

	private String copyToCache(Uri uri) throws IOException {
		String file = File.createTempFile("pick", ".jpg", new File(ImageUtils.getCacheDirectory(activity))).getPath();
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		out.close();
		return file;
	}

	@Override
	public <T> void onResult(int status, T result) {
		super.onResult(status, result);
		if (status == 18) {
			new AccountAPI(activity, accountPresenter).uploadImage(API_UPLOAD_HEADER, (String) result, new File(clipPath));
		} else if (status == API_UPLOAD_HEADER) {
			headUrl = (String) result;
			accountPresenter.updateUserInfo(headUrl);
		} else if (status == 14) {
			// Home shows the avatar from this pref.
			PrefsUtils.putValue(activity, "HeadPortrait", headUrl);
			refreshAccount();
		} else if (status == 22) {
			PrefsUtils.putValue(activity, "periodRemind", periodSwitch.isChecked() ? 1 : 0);
		} else if (status == 23) {
			PrefsUtils.putValue(activity, "ovulateRemind", ovulateSwitch.isChecked() ? 1 : 0);
		}
	}
}

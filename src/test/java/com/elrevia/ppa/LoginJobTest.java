/*
 * Runs the SMS log-in on a real LoginActivity against the API stub: the send button's enabling and
 * number check, the code request with its countdown, a rejected code, then the accepted code. The
 * steps depend on each other, since the code from the stub's record is used later. Success is
 * judged by the saved uid, token and phone, the application's session flag and the per-user
 * tables.
 */
package com.elrevia.ppa;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.LoginActivity;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS code and the log-in, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends StubJobTest {
	@Test
	public void sendsCodeAndLogsIn() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText phone = login.findViewById(R.id.et_phone);
		EditText code = login.findViewById(R.id.et_auth);
		final Button send = login.findViewById(R.id.btn_send);
		Button loginButton = login.findViewById(R.id.btn_login);

		// Ten digits keep Send disabled; eleven digits enable it, but a number starting 12 is
		// still refused with a toast.
		phone.setText("1380000000");
		assertFalse(send.isEnabled());
		phone.setText("12800000001");
		assertTrue(send.isEnabled());
		send.performClick();
		assertEquals(login.getString(R.string.tip_input_phone_number_error), ShadowToast.getTextOfLatestToast());

		phone.setText("13800000001");
		send.performClick();
		waitFor(() -> login.getString(R.string.tip_send_success).equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send the button shows a 60-second countdown and stays disabled.
		waitFor(() -> "60s".equals(send.getText().toString()));
		assertFalse(send.isEnabled());
		String sent = ApiStub.lastSmsCode("13800000001");
		assertNotNull(sent);

		// Picks a code certain to differ from the sent one: 111111 if the stub sent 000000,
		// otherwise 000000.
		code.setText(sent.equals("000000") ? "111111" : "000000");
		assertTrue(loginButton.isEnabled());
		loginButton.performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A uid of -1 shows that the failed attempt saved no log-in.
		assertEquals(-1L, (long) PrefsUtils.getValue(login, Long.class, "uid"));

		code.setText(sent);
		loginButton.performClick();
		waitFor(() -> PrefsUtils.getValue(login, Long.class, "uid") != -1L);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		long uid = PrefsUtils.getValue(login, Long.class, "uid");
		assertNotNull(PrefsUtils.getValue(login, String.class, "token"));
		assertEquals("13800000001", PrefsUtils.getValue(login, String.class, "mobilePhone"));
		assertTrue(PhysiologyApplication.getInstance().sessionActive);
		// Both per-user tables, named with the new uid, must exist, so the count is 2.
		Cursor tables = PpaDatabaseHelper.getInstance(login).getDatabase().rawQuery(
				"SELECT count(*) FROM sqlite_master WHERE name IN (?, ?)", new String[]{"period_" + uid, "tip_" + uid});
		tables.moveToFirst();
		assertEquals(2, tables.getInt(0));
		tables.close();
	}
}

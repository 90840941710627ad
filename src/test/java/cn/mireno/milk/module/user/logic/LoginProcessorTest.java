/*
 * Login (1001) goes from the app's processor to the test server, and the checks cover the response
 * code and what it leaves behind. A correct password stores the user, account, password and a
 * token the server knows, and opens a per-user database. A wrong one answers 300 with no data and
 * no token.
 */
package cn.mireno.milk.module.user.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.database.Cursor;
import cn.minovel.lib.logic.Response;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.db.provider.MilkUriField;
import cn.mireno.milk.modle.UserBean;

/** 登录 (1001) 经 BaseHttpProcessor 到桩后台 */
public class LoginProcessorTest extends MilkTestCase {

	@Test
	public void rightPasswordSavesTheUserAndOpensTheirDatabase() throws Exception {
		Response response = login("13800000001", "123456");

		assertEquals(200, response.getResultCode());
		UserInfoPreferences prefs = UserInfoPreferences.getInstance();
		UserBean user = prefs.getUserInfo();
		assertEquals("2", user.id);
		assertEquals("李奶工", user.username);
		assertEquals("13800000001", prefs.getAccount());
		assertEquals("123456", prefs.getPwd());
		assertNotNull(server().getStore().userByToken(prefs.getToken()));
		Cursor c = MilkAssistantApp.getInstance().getContentResolver().query(MilkUriField.PROVINCE_URI, null, null, null, null);
		assertNotNull(c);
		c.close();
		// The database file name carries the user id, here 2.
		assertTrue(MilkAssistantApp.getInstance().getDatabasePath("milk_assitant_2.db").exists());
	}

	@Test
	public void wrongPasswordAnswers300AndSavesNothing() throws Exception {
		Response response = login("13800000001", "654321");

		assertEquals(300, response.getResultCode());
		assertNull(response.getResultData());
		assertNull(UserInfoPreferences.getInstance().getToken());
	}

	@Test
	public void unreachableServerGivesAnErrorCode() throws Exception {
		// The server is restarted in finally so later tests can reach it; the only check is that
		// the code is neither 200 nor 0.
		server().stop();
		try {
			Response response = login("13800000001", "123456");
			assertNotEquals(200, response.getResultCode());
			assertNotEquals(0, response.getResultCode());
		} finally {
			server().start();
		}
	}
}

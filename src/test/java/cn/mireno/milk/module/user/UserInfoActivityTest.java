/*
 * Robolectric tests of the profile screen, reached from the menu header, a contact or a chat
 * avatar: editing and saving, avatar from the camera or the gallery, full-size view, refused empty
 * fields, the colleague view and logout. openOwn logs in, mounts external storage and registers
 * Gallery as the media provider, so every later camera or gallery step resolves against it.
 * child() records the intent of each screen started for result in the field request, and answer()
 * returns that screen's result to its parent. Each child() therefore has to be followed by its
 * answer() before the next child() overwrites request. Outcomes are checked both on screen and in
 * the test server's store.
 */
package cn.mireno.milk.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.module.contact.provider.EmployDbAdapter;
import cn.mireno.milk.module.im.provider.MessageDbAdapter;
import cn.mireno.milk.module.im.ui.ConversationActivity;
import cn.mireno.milk.module.main.ContentFragment;
import cn.mireno.milk.module.user.provider.ProvinceDbAdapter;
import cn.mireno.milk.module.user.ui.LoginActivity;
import cn.mireno.milk.module.user.ui.ProvinceActivity;
import cn.mireno.milk.module.user.ui.SexChooseActivity;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import cn.mireno.milk.view.ImageZoomActivity;
import cn.mireno.milk.view.PickImageActivity;
import milkserver.Store;

/** 个人资料 (1005/1004/1012): 从左侧菜单头部、联系人、聊天头像进入; 编辑保存, 看大图, 退出登录 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest extends MilkTestCase {

	/**
	 * Built by openOwn; tests later read the menu header and the contact list from it.
	 */
	private ContentFragment main;
	/**
	 * The provider instance registered in openOwn; tests set or read its path to control which
	 * file the media Uris point at.
	 */
	private Gallery gallery;
	/** 为结果启动的子界面的 intent */
	private Intent request;

	/**
	 * 系统媒体库的替身 (一次一张图): 扫描相机要写的文件时记下路径, 给出它的 content Uri
	 * (targetSdk < 30 的 file:// 输出由系统这样换掉); 查询时按 _data 列答出这张图的路径.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * One shared path; each call() or direct assignment replaces it, so only one image is
		 * served at a time.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name and extras are ignored: any call records arg and answers the fixed
			// Uri ending in 8, which the camera test expects as the capture output.
			path = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Uri, projection and selection are all ignored, so every query, whether for .../8 or
			// .../7, gives one row whose _data column is the current path (null if none was set).
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert gives null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 登录, 建起主界面, 点菜单头部的名字, 等自己的资料 (1005) 回来 */
	private UserInfoActivity openOwn(String phone) throws Exception {
		login(phone, "123456");
		UserInfoPreferences prefs = UserInfoPreferences.getInstance();
		// The four preference flags are set true before the main screen is created, so it starts
		// with them already set.
		prefs.SetIndexOne(true);
		prefs.SetIndexThree(true);
		prefs.SetIndexFour(true);
		prefs.SetIndexFive(true);
		// The gallery test writes its photo under the external storage directory, and this marks
		// that storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY, so resolver calls aimed at the system media store
		// reach Gallery.
		gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		main = Robolectric.buildActivity(ContentFragment.class).setup().get();
		passTime(100);
		main.findViewById(R.id.userName).performClick();
		return profile(next());
	}

	/** 等资料界面显示出资料 */
	private static UserInfoActivity profile(final Activity a) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both own and colleague profiles show a phone number, so a non-empty phone field
				// marks the data as loaded.
				return text(a, R.id.tel_edt).length() > 0;
			}
		});
		return (UserInfoActivity) a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** 建起 parent 刚为结果启动的界面 (隐式的按清单解析) */
	private Activity child(Activity parent) throws Exception {
		// Takes the next for-result start of parent and keeps it, since answer must return the
		// result against this same intent.
		request = shadowOf(parent).getNextStartedActivityForResult().intent;
		Intent explicit = new Intent(request);
		// Resolves an implicit request through the manifest and builds an explicit copy to start,
		// leaving request itself untouched.
		explicit.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(request, 0).activityInfo.name);
		return start(explicit);
	}

	/** 子界面已关闭: 像系统那样把它的结果交回 parent */
	private void answer(Activity parent, Activity child) {
		// The child must have called finish; its result code and data are then delivered to the
		// parent as the system would.
		assertTrue(child.isFinishing());
		ShadowActivity c = shadowOf(child);
		shadowOf(parent).receiveResult(request, c.getResultCode(), c.getResultIntent());
	}

	/** 选地区界面: 等列表有 rows 行, 点第 i 行 */
	private static void pick(final ProvinceActivity p, final int rows, int i) throws Exception {
		final ListView list = (ListView) p.findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for an exact row count, so each level of the region list must be filled
				// before a row is clicked.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		passTime(10);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** 一张纯色图片文件 (相机拍的 / 相册里的) */
	private static void picture(File file, int color) throws Exception {
		// Creates missing parent folders, such as DCIM under external storage.
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/** 等图片控件显示出这种颜色的图 (中心点) */
	private static void waitForColor(final ImageView view, final int color) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Drawable d = view.getDrawable();
				// A placeholder that is not a bitmap keeps the wait going.
				if (!(d instanceof BitmapDrawable)) {
					return false;
				}
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				// Only the centre pixel is checked, and each channel may differ by up to 15,
				// because JPEG coding shifts colours slightly: a red decoded as 250,3,2 still
				// matches 255,0,0.
				int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
				return Math.abs(Color.red(c) - Color.red(color)) < 16 && Math.abs(Color.green(c) - Color.green(color)) < 16
						&& Math.abs(Color.blue(c) - Color.blue(color)) < 16;
			}
		});
	}

	/** 编辑状态下点头像, 在弹出框里点 id (拍照 / 从相册选择), 建起选图界面 */
	private PickImageActivity chooseAvatar(UserInfoActivity info, int button) throws Exception {
		click(info, R.id.user_icon);
		// button is btn_take_photo or btn_album in the avatar popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return (PickImageActivity) child(info);
	}

	@Test
	public void ownProfileFromTheMenuHeaderOffersEditAndLogout() throws Exception {
		UserInfoActivity info = openOwn("13800000000");

		// texts lists every visible text of the window in order; the own profile shows 编辑 and 退出登录
		// but no 发消息.
		assertEquals("[返回, 个人资料, 编辑, 头像, 姓名, 张站长, 电话, 13800000000, 性别, 男, ›, 职位, 站长, 所在地, ›, 生日, 1980-01-01, ›, 详细地址, 退出登录]",
				texts(info.getWindow().getDecorView()).toString());
		assertEquals(View.GONE, info.findViewById(R.id.send_btn).getVisibility());
		assertFalse(info.findViewById(R.id.username).isEnabled());
	}

	@Test
	public void editedProfileIsSavedAndShown() throws Exception {
		UserInfoActivity info = openOwn("13800000000");
		// The same title button toggles editing; its label 保存 shows edit mode is on.
		click(info, R.id.RRelate);
		assertEquals("保存", text(info, R.id.RButton));
		((TextView) info.findViewById(R.id.username)).setText("张大站长");
		((TextView) info.findViewById(R.id.address_edt)).setText("科技园1号");

		click(info, R.id.sex_lay);
		SexChooseActivity sex = (SexChooseActivity) child(info);
		click(sex, R.id.womanLay);
		answer(info, sex);

		// 登录后菜单已把地区 (1008) 存进本地库, 选所在地从库里取
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ProvinceDbAdapter.getInstance(main).queryProviceList() != null;
			}
		});
		// The three picks walk the region levels, 2, 2 and then 1 rows, giving 广东省深圳市南山区 in the
		// later checks.
		click(info, R.id.loc_lay);
		ProvinceActivity where = (ProvinceActivity) child(info);
		pick(where, 2, 1);
		pick(where, 2, 1);
		pick(where, 1, 0);
		answer(info, where);

		click(info, R.id.birth_lay);
		Dialog date = ShadowDialog.getLatestDialog();
		((DatePicker) date.findViewById(R.id.datepicker)).updateDate(1985, 4, 20);
		date.findViewById(R.id.okBtn).performClick();

		PickImageActivity pick = chooseAvatar(info, R.id.btn_take_photo);
		Intent camera = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture output equals the Uri that Gallery.call answers, so gallery.path now holds
		// the file the camera should write.
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writing a red picture to that path plays the camera's part; the result then comes back
		// with no data.
		picture(new File(gallery.path), Color.RED);
		shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, null);
		answer(info, pick);
		waitForColor((ImageView) info.findViewById(R.id.user_icon), Color.RED);

		click(info, R.id.RRelate);
		waitForToast("保存成功");

		assertEquals("[返回, 个人资料, 编辑, 头像, 姓名, 张大站长, 电话, 13800000000, 性别, 女, ›, 职位, 站长, 所在地, 广东省深圳市南山区, ›, 生日, 1985-05-20, ›, 详细地址, 科技园1号, 退出登录]",
				texts(info.getWindow().getDecorView()).toString());
		Store.User u = server().getStore().userById("1");
		assertEquals("张大站长 女 广东省深圳市南山区 1985-05-20 科技园1号", u.username + " " + u.sex + " " + u.locaaddress + " "
				+ u.birthTime + " " + u.address);
		// The uploaded avatar's address starts with the server's base URL followed by upload/.
		assertTrue(u.head, u.head.startsWith(server().getStore().getBaseUrl() + "upload/"));
		// 菜单头部经 1005 刷新: 新名字和上传后取回的头像
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "张大站长".equals(text(main, R.id.userName));
			}
		});
		waitForColor((ImageView) main.findViewById(R.id.userImage), Color.RED);
	}

	@Test
	public void galleryAvatarIsServedBackAndShownFullSize() throws Exception {
		// User 2 gets a location first, so the save is not refused for an empty location.
		server().getStore().userById("2").locaaddress = "北京市北京市海淀区";
		UserInfoActivity info = openOwn("13800000001");
		click(info, R.id.RRelate);
		PickImageActivity pick = chooseAvatar(info, R.id.btn_album);
		Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/blue sky+1.jpg");
		picture(photo, Color.BLUE);
		// ACTION_PICK answers a content Uri, which the app resolves through Gallery.query, so the
		// path is set directly here.
		this.gallery.path = photo.getPath();
		shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		answer(info, pick);
		click(info, R.id.RRelate);
		waitForToast("保存成功");
		info.finish();
		// Reopening from the header image shows the avatar as served back by the server after the
		// upload.
		main.findViewById(R.id.userImage).performClick();
		info = profile(next());
		waitForColor((ImageView) info.findViewById(R.id.user_icon), Color.BLUE);
		click(info, R.id.user_icon);
		Intent zoom = shadowOf(info).getNextStartedActivity();
		// In view mode, tapping the avatar starts the zoom screen with the stored head URL as its
		// image extra.
		assertEquals(server().getStore().userById("2").head, zoom.getStringExtra("com.nostra13.example.universalimageloader.IMAGES"));
		ImageZoomActivity big = (ImageZoomActivity) start(zoom);
		waitForColor((ImageView) big.findViewById(R.id.zoom_image), Color.BLUE);
	}

	@Test
	public void emptyFieldsAreRefusedAndNothingIsSent() throws Exception {
		// User 1 also starts with an empty location (checked further down), so both the location
		// and the birthday are missing.
		server().getStore().userById("1").birthTime = "";
		UserInfoActivity info = openOwn("13800000000");
		click(info, R.id.RRelate);
		TextView name = (TextView) info.findViewById(R.id.username);
		name.setText("");
		click(info, R.id.RRelate);
		// The checks run in order: name, then location, then birthday; each refusal shows only
		// once the earlier fields pass.
		waitForToast("用户名不能为空");
		name.setText("张站长");
		click(info, R.id.RRelate);
		waitForToast("请选择所在地");
		((TextView) info.findViewById(R.id.loc_txt)).setText("北京市北京市朝阳区");
		click(info, R.id.RRelate);
		waitForToast("请选择生日");

		// 编辑中按返回: 「保存」同样先查空项
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("您还未保存信息,是否保存？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.dialog_ok_btn).performClick();
		waitForToast("请选择生日");
		assertEquals("保存", text(info, R.id.RButton));
		// Nothing reached the server: user 1's location is still empty.
		assertEquals("", server().getStore().userById("1").locaaddress);

		// 身份已过期: 保存失败, 仍在编辑
		((TextView) info.findViewById(R.id.birth_txt)).setText("1980-02-02");
		// A different token in the store no longer matches the app's, so the save fails and the
		// birthday stays empty on the server.
		server().getStore().userById("1").token = "other";
		click(info, R.id.RRelate);
		waitForToast("保存失败，请重试！");
		assertEquals("保存", text(info, R.id.RButton));
		assertEquals("", server().getStore().userById("1").birthTime);
	}

	@Test
	public void colleagueProfileFromAContactLeadsToTheChatAndBack() throws Exception {
		openOwn("13800000000").finish();
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.elv_menu);
		// Menu entry 3 opens the contact list, expected to hold three people.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) main.findViewById(R.id.list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		passTime(100);
		((ListView) main.findViewById(R.id.list)).getChildAt(2).findViewById(R.id.iconImg).performClick();
		UserInfoActivity info = profile(next());

		// The colleague view has no 编辑 or 退出登录 but offers 发消息.
		assertEquals("[返回, 个人资料, 头像, 姓名, 王奶工, 电话, 13800000002, 性别, 男, ›, 职位, 普通奶工, 所在地, ›, 生日, 1980-01-01, ›, 详细地址, 发消息]",
				texts(info.getWindow().getDecorView()).toString());
		click(info, R.id.send_btn);
		assertTrue(info.isFinishing());
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals("s3 王奶工", chat.getStringExtra("targetId") + " " + chat.getStringExtra("targetName"));

		// 聊天里对方的头像: 回到对方的资料
		ChatMsgBean msg = new ChatMsgBean();
		msg.target = "s3";
		msg.userid = "s1";
		msg.username = "王奶工";
		msg.content = "早";
		msg.type = 1;
		msg.crtime = "2026-01-01 08:00:00";
		msg.isComMeg = 1;
		msg.isSuccess = 1;
		MessageDbAdapter.getInstance(main).insertMessage(msg);
		ConversationActivity talk = (ConversationActivity) start(chat);
		passTime(100);
		ListView lines = (ListView) talk.findViewById(R.id.chat_chatroom_listview);
		lines.getChildAt(0).findViewById(R.id.iv_userhead).performClick();
		info = profile(next());
		assertEquals("王奶工", text(info, R.id.username));

		// 对方已离开奶站: 资料取不到, 点 发消息 不打开聊天
		server().getStore().users.remove(server().getStore().userById("3"));
		lines.getChildAt(0).findViewById(R.id.iv_userhead).performClick();
		info = (UserInfoActivity) next();
		settle();
		click(info, R.id.send_btn);
		assertFalse(info.isFinishing());
	}

	@Test
	public void logoutClearsTheUserAndGoesToLogin() throws Exception {
		UserInfoActivity info = openOwn("13800000001");
		click(info, R.id.loginout_btn);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("你确定要退出登录吗？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.dialog_ok_btn).performClick();
		// Logout finishes the screen, opens login, clears the local user id, the server token and
		// the contact table, and resets the menu header.
		waitForToast("注销成功");

		assertTrue(info.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", UserInfoPreferences.getInstance().getUserInfo().id);
		assertEquals(null, server().getStore().userById("2").token);
		assertEquals(null, EmployDbAdapter.getInstance(main).queryEmployList());
		assertEquals("用户登录", text(main, R.id.userName));
	}
}

/*
 * Turns emoji codes in text into inline images, using a table read from the "emoji" asset. Each
 * line of the table maps a drawable resource name to a code. getFileText fills a code-to-id map
 * and an ordered list once, and the map and list are shared by the single instance.
 * getExpressionString loads the table if needed, then finds every bracketed code in the text and
 * covers each known code with a scaled ImageSpan. getEmojiList gives the ordered list to a picker,
 * loading the table with the application context when needed.
 */
package cn.mireno.milk.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.R;

/**
 * 表情转换类：表情表来自assets/emoji，每行"图片名,表情代码"
 */
public class FaceConversionUtil {

	/** 表情代码的正则，如[微笑] */
	private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\]]+\\]");

	/** 表情在文字中显示的大小(dp) */
	private static final int EMOJI_SIZE_DP = 20;

	/**
	 * The single instance, created lazily by getInstace.
	 */
	private static FaceConversionUtil mFaceConversionUtil;

	/** 表情代码 -> 图片资源id */
	private HashMap<String, Integer> emojiMap = new HashMap<String, Integer>();

	/** 全部表情 */
	private List<ChatEmoji> emojiList = new ArrayList<ChatEmoji>();

	/**
	 * Set only after the whole file has been read, so a failed read is tried again on the next
	 * call.
	 */
	private boolean loaded = false;

	private FaceConversionUtil() {
	}

	/**
	 * 逻辑描述: 获取实例
	 */
	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 逻辑描述: 读取assets中的表情表
	 * 
	 * @param context
	 *            上下文
	 */
	public synchronized void getFileText(Context context) {
		if (loaded) {
			return;
		}
		// The maps are cleared first so that a retry after a partial failure does not add
		// duplicate entries.
		emojiMap.clear();
		emojiList.clear();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getAssets().open("emoji"), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// A line such as "name,code" is split on commas. Lines with fewer than two
					// fields are skipped, and any field after the second is ignored.
					String[] text = line.trim().split(",");
					if (text.length < 2) {
						continue;
					}
					// Looks up the static R.drawable field by name through reflection. An unknown
					// name throws, which ends the whole load; the exception is caught below and
					// loaded stays false.
					Field field = R.drawable.class.getDeclaredField(text[0]);
					int resId = field.getInt(null);
					// If a code appears twice, the map keeps the last id but the list keeps both
					// entries.
					emojiMap.put(text[1], resId);
					emojiList.add(new ChatEmoji(resId, text[1]));
				}
			} finally {
				br.close();
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 逻辑描述: 全部表情，供表情面板使用
	 */
	public synchronized List<ChatEmoji> getEmojiList() {
		if (!loaded) {
			getFileText(MilkAssistantApp.getInstance());
		}
		return emojiList;
	}

	/**
	 * 逻辑描述: 把文字中的表情代码替换成表情图片
	 * 
	 * @param context
	 *            上下文
	 * @param str
	 *            文字
	 */
	public SpannableString getExpressionString(Context context, String str) {
		// Loads the table on first use; after that the call returns immediately.
		getFileText(context);
		// A null string is treated as empty text.
		SpannableString spannableString = new SpannableString(str == null ? "" : str);
		// Converts 20 dp to pixels; at a density of 3.0 each emoji becomes 60 px square.
		int size = (int) (EMOJI_SIZE_DP * context.getResources().getDisplayMetrics().density);
		Matcher matcher = EMOJI_PATTERN.matcher(spannableString);
		while (matcher.find()) {
			// Bracketed text that is not in the table, such as "[abc]", is left as plain text.
			Integer resId = emojiMap.get(matcher.group());
			if (resId == null) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap == null) {
				continue;
			}
			// Stretched to a square, whatever the source image's aspect ratio.
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
			// The span covers the whole code, brackets included, so the image replaces the code
			// when the text is displayed.
			spannableString.setSpan(imageSpan, matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * 表情：图片资源id和表情代码
	 */
	public static class ChatEmoji {

		/** 图片资源id */
		private int id;

		/** 表情代码，如[微笑] */
		private String character;

		ChatEmoji(int id, String character) {
			this.id = id;
			this.character = character;
		}

		public int getId() {
			return id;
		}

		public String getCharacter() {
			return character;
		}
	}
}

package cn.mireno.milk.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 动画工具类
 */
public class AnimationUtil {

	/**
	 * 逻辑描述: 平移动画，结束后停在终点
	 * 
	 * @param fromX
	 *            起点X
	 * @param toX
	 *            终点X
	 * @param fromY
	 *            起点Y
	 * @param toY
	 *            终点Y
	 * @param duration
	 *            时长(毫秒)
	 * @param startOffset
	 *            延迟(毫秒)
	 */
	public Animation setTranslate(float fromX, float toX, float fromY, float toY,
			long duration, long startOffset) {
		Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setFillAfter(true);
		return animation;
	}
}

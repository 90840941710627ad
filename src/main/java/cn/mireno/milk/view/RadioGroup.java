/*
 * Keeps at most one RadioButton checked among buttons nested at any depth below this layout. Each
 * child passed through addView is searched for RadioButtons, and every one found gets the same
 * listener. When a button becomes checked, the previously recorded one is unchecked, the new id is
 * stored in mCheckedId and the group listener is told. Only buttons already inside a child when
 * that child is added are bound.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 单选按钮组：RadioButton可放在内层布局中（多行排列），同一时间只选中一个
 */
public class RadioGroup extends LinearLayout {
	/**
	 * Id of the checked button, or -1 when none. Ids are looked up with findViewById over the
	 * whole group, so they need to be unique within it.
	 */
	private int mCheckedId = -1;
	private OnCheckedChangeListener mOnCheckedChangeListener;
	/**
	 * Set while this class unchecks the old button itself, so that uncheck doesn't go through
	 * setCheckedId(-1) and report -1 to the group listener before the new id.
	 */
	private boolean mProtectFromCheckedChange = false;

	private CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mProtectFromCheckedChange) {
				return;
			}
			if (isChecked) {
				if (mCheckedId != -1 && mCheckedId != buttonView.getId()) {
					mProtectFromCheckedChange = true;
					setCheckedStateForView(mCheckedId, false);
					mProtectFromCheckedChange = false;
				}
				// Example: A (id 1) is checked and the user taps B (id 2). A is unchecked
				// silently, then mCheckedId becomes 2 and the group listener is called once, with
				// 2.
				setCheckedId(buttonView.getId());
			} else if (buttonView.getId() == mCheckedId) {
				// Only unchecking the tracked button clears the selection; unchecking any other
				// button changes nothing.
				setCheckedId(-1);
			}
		}
	};

	public RadioGroup(Context context) {
		super(context);
	}

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// ViewGroup routes its other addView overloads, including XML inflation, through this one,
		// so every child is scanned as it arrives and after it is attached.
		bindRadioButtons(child);
	}

	/**
	 * 逻辑描述: 找出子布局中的所有RadioButton并监听其选中状态
	 */
	private void bindRadioButtons(View child) {
		if (child instanceof RadioButton) {
			RadioButton button = (RadioButton) child;
			button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
			// A button that is already checked in the layout takes the selection, and any earlier
			// recorded button is unchecked, so the last checked button added wins.
			if (button.isChecked()) {
				if (mCheckedId != -1 && mCheckedId != button.getId()) {
					mProtectFromCheckedChange = true;
					setCheckedStateForView(mCheckedId, false);
					mProtectFromCheckedChange = false;
				}
				setCheckedId(button.getId());
			}
		} else if (child instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) child;
			for (int i = 0; i < group.getChildCount(); i++) {
				bindRadioButtons(group.getChildAt(i));
			}
		}
	}

	private void setCheckedId(int id) {
		mCheckedId = id;
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		// Searches the whole subtree and changes the first view with that id; nothing happens if
		// none is found or it isn't a RadioButton.
		View checkedView = findViewById(viewId);
		if (checkedView instanceof RadioButton) {
			((RadioButton) checkedView).setChecked(checked);
		}
	}

	/**
	 * 逻辑描述: 设置选中改变监听
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	/**
	 * 选中改变监听接口
	 */
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(RadioGroup group, int checkedId);
	}
}

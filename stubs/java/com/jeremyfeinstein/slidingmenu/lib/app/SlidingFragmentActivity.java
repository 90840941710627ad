/*
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity).
 * Not the library: the activity's window shows one SlidingMenu whose above view is what
 * setContentView gives and whose behind view is what setBehindContentView gives, so both are
 * found by the activity's findViewById (fragments can be put into either).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mMenuAttached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 逻辑描述: 第一次调用时才把菜单装进窗口，之前还可 requestWindowFeature */
    @Override
    public void setContentView(View view, LayoutParams params) {
        if (!mMenuAttached) {
            mMenuAttached = true;
            super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mSlidingMenu.setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }
}

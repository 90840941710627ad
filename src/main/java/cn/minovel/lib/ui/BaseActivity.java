package cn.minovel.lib.ui;

import android.app.Activity;

/**
 * Activity 基类
 */
public class BaseActivity extends Activity {
}

/*
 * Persists the logged-in user's profile, login credentials, token and a set of boolean switches in
 * one private SharedPreferences file, reached through a lazily built shared instance. Each setter
 * opens its own editor and commits synchronously; the boolean setters drop commit's result, while
 * the save methods return it. saveUserInfo and getUserInfo move a whole UserBean in and out key by
 * key. MilkProvider listens through registerOnSharedPreferenceChangeListener and switches
 * databases when the user id key changes. clean overwrites the user keys with empty strings and
 * then drops the cached instance.
 */
package cn.mireno.milk.db;

import android.content.Context;
import android.content.SharedPreferences;

import cn.mireno.milk.MilkAssistantApp;
import cn.mireno.milk.modle.UserBean;

/**
 * 用于保存用户相关信息，不经常修改
 */

public class UserInfoPreferences {
    /**
     * Every instance reads and writes this one file, so stored values outlive clean() dropping the
     * wrapper.
     */
    public static final String FILE_NAME = "userinfo";

    /**
     * Built on the first getInstance call and set back to null by clean, so the next call after
     * clean builds a fresh wrapper over the same file.
     */
    private static UserInfoPreferences sInstance = null;
    private SharedPreferences mUserInfoSp;

    /**
     * These keys are public so listeners can compare the changed key against them; MilkProvider
     * matches USRID to decide when to switch databases.
     */
    public static String USRID = "usrid";
    public static String USERNAME = "username";
    public static String MOBILE = "mobile";
    public static String PWD = "pwd";
    public static String XMPPID = "xmppid";
    public static String USERICON = "user_icon";
    public static String SEX = "sex";
    public static String TYPE = "type";
    public static String TOKEN="token";
    /**
     * Keys for the notification switches; each reads back as false until it is first set.
     */
    private static String ISVOICECHECK="isvoicecheck";
    private static String ISSHAKECHECK="isshakecheck";
    private static String ISDISTURBCHECK="isdisturbcheck";
    private static String ISPUSH="ispush";
    private static String ISEXITPUSH="isexitpush";

    /**
     * ISNEEDINDEX is the only boolean here that defaults to true; ISAGREE and the six INDEX keys
     * default to false.
     */
    private static String ISNEEDINDEX="needindex";
    private static String ISAGREE="isagree";
    private static String INDEXONE="index_one";
    private static String INDEXTWO="index_two";
    private static String INDEXTHREE="index_three";
    private static String INDEXFOUR="index_four";
    private static String INDEXFIVE="index_five";
    private static String INDEXSIX="index_six";


    /**
     * Private so instances come only from getInstance; MODE_PRIVATE limits the file to this app.
     */
    private UserInfoPreferences(Context cxt) {
        mUserInfoSp = cxt.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the application object as the Context, so the wrapper holds no Activity.
     */
    public static UserInfoPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new UserInfoPreferences(MilkAssistantApp.getInstance());
        }
        return sInstance;
    }

    public boolean isVoiceCheck() {
        return mUserInfoSp.getBoolean(ISVOICECHECK, false);
    }

    public void setVoiceCheck(boolean isVoice) {
        mUserInfoSp.edit().putBoolean(ISVOICECHECK, isVoice).commit();
    }

    public boolean isShakeCheck() {
        return mUserInfoSp.getBoolean(ISSHAKECHECK, false);
    }

    public void setShakeCheck(boolean isShake) {
        mUserInfoSp.edit().putBoolean(ISSHAKECHECK, isShake).commit();
    }

    public boolean isDisturbCheck() {
        return mUserInfoSp.getBoolean(ISDISTURBCHECK, false);
    }

    public void setDisturbCheck(boolean isDisturb) {
        mUserInfoSp.edit().putBoolean(ISDISTURBCHECK, isDisturb).commit();
    }

    public boolean isPushCheck() {
        return mUserInfoSp.getBoolean(ISPUSH, false);
    }

    public void setPushCheck(boolean isPush) {
        mUserInfoSp.edit().putBoolean(ISPUSH, isPush).commit();
    }

    public boolean isExitPushCheck() {
        return mUserInfoSp.getBoolean(ISEXITPUSH, false);
    }

    public void setExitPushCheck(boolean isexitpush) {
        mUserInfoSp.edit().putBoolean(ISEXITPUSH, isexitpush).commit();
    }

    /**
     * Defaults to true, so a fresh install reports the index as needed until SetisNeed(false) has
     * been committed.
     */
    public boolean isNeed() {
        return mUserInfoSp.getBoolean(ISNEEDINDEX, true);
    }

    public void SetisAgree(boolean isagree) {
        mUserInfoSp.edit().putBoolean(ISAGREE, isagree).commit();
    }

    public boolean isAgree() {
        return mUserInfoSp.getBoolean(ISAGREE, false);
    }
    public void SetisNeed(boolean isneed) {
        mUserInfoSp.edit().putBoolean(ISNEEDINDEX, isneed).commit();
    }

    public boolean isIndexOne() {
        return mUserInfoSp.getBoolean(INDEXONE, false);
    }

    public void SetIndexOne(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXONE, isneed).commit();
    }

    public boolean isIndexTwo() {
        return mUserInfoSp.getBoolean(INDEXTWO, false);
    }

    public void SetIndexTwo(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXTWO, isneed).commit();
    }

    public boolean isIndexThree() {
        return mUserInfoSp.getBoolean(INDEXTHREE, false);
    }

    public void SetIndexThree(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXTHREE, isneed).commit();
    }
    public boolean isIndexFour() {
        return mUserInfoSp.getBoolean(INDEXFOUR, false);
    }

    public void SetIndexFour(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXFOUR, isneed).commit();
    }
    public boolean isIndexFive() {
        return mUserInfoSp.getBoolean(INDEXFIVE, false);
    }

    public void SetIndexFive(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXFIVE, isneed).commit();
    }
    public boolean isIndexSix() {
        return mUserInfoSp.getBoolean(INDEXSIX, false);
    }

    public void SetIndexSix(boolean isneed) {
        mUserInfoSp.edit().putBoolean(INDEXSIX, isneed).commit();
    }


    /**
     * Writes the same PWD key that saveUserInfo fills from UserBean.password, so whichever commits
     * last wins; returns false if commit fails to write.
     */
    public boolean savePwd(String pwdStr) {
        return mUserInfoSp.edit().putString(PWD, pwdStr).commit();
    }

    public String getPwd() {
        return mUserInfoSp.getString(PWD, null);
    }

    /**
     * The account shares the MOBILE key with UserBean.phone, so getAccount and getUserInfo().phone
     * return the same value.
     */
    public boolean saveAccount(String account) {
        return mUserInfoSp.edit().putString(MOBILE, account).commit();
    }

    public String getAccount() {
        return mUserInfoSp.getString(MOBILE, null);
    }

    public String getToken() {
        return mUserInfoSp.getString(TOKEN, null);
    }

    public boolean saveToken(String token) {
        return mUserInfoSp.edit().putString(TOKEN, token).commit();
    }

    /**
     * All eight keys go through one editor and one commit, so a listener fired for USRID already
     * sees the other fields. A null field removes its key, which getUserInfo then reads back as
     * null.
     */
    public boolean saveUserInfo(UserBean userBean) {
        return mUserInfoSp.edit().putString(USRID, userBean.id).putString(USERNAME, userBean.username)
                .putString(MOBILE, userBean.phone).putString(USERICON, userBean.head).putString(TYPE, userBean.type)
                .putString(SEX, userBean.sex).putString(PWD, userBean.password).putString(XMPPID,userBean.xmppid).commit();
    }


    /**
     * Builds a new UserBean on every call. Keys never written read as null, while after clean they
     * read as empty strings, so callers have to treat both as "no user".
     */
    public UserBean getUserInfo() {
        UserBean info = new UserBean();
        info.id = mUserInfoSp.getString(USRID, null);
        info.sex = mUserInfoSp.getString(SEX, null);
        info.username = mUserInfoSp.getString(USERNAME, null);
        info.head = mUserInfoSp.getString(USERICON, null);
        info.password = mUserInfoSp.getString(PWD, null);
        info.phone = mUserInfoSp.getString(MOBILE, null);
        info.type = mUserInfoSp.getString(TYPE, null);
        info.xmppid=mUserInfoSp.getString(XMPPID,null);

        return info;
    }

    /**
     * The listener is attached to the underlying SharedPreferences object, not to this wrapper.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mUserInfoSp.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The blank profile is committed first; that commit changes USRID to "", which MilkProvider
     * treats as logout and leaves its current database open. Account, password and token then
     * follow in separate commits. The calls go through getInstance(), which returns this same
     * object while sInstance is still set.
     */
    public void clean() {
        UserBean bean = new UserBean();
        bean.id = "";
        bean.sex = "";
        bean.type = "";
        bean.head = "";
        bean.password = "";
        bean.phone = "";
        bean.username = "";
        bean.xmppid="";
        getInstance().saveUserInfo(bean);
        getInstance().saveAccount("");
        getInstance().savePwd("");
        getInstance().saveToken("");
        // Cleared only after the writes above, so they all run on the current instance. The
        // boolean switches are left as they were.
        sInstance = null;
    }



}

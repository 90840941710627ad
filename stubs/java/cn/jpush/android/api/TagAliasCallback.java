/*
 * Stand-in for the JPush 1.x SDK (cn.jpush.android.api.TagAliasCallback): the type of the
 * last argument of JPushInterface.setAliasAndTags. The stand-in never calls it back.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    public void gotResult(int responseCode, String alias, Set<String> tags);
}

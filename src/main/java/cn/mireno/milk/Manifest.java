/*
 * Holds custom permission names as constants: one for the location service and one push permission
 * scoped to this package.
 */
package cn.mireno.milk;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
  public final static class permission {
    public final static String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    public final static String JPUSH_MESSAGE="cn.mireno.milk.permission.JPUSH_MESSAGE";
  }
}

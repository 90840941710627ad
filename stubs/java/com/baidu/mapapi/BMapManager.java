/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.BMapManager).
 * Not a map engine: init always succeeds and nothing is started.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    public BMapManager(Context context) {
    }

    public boolean init(MKGeneralListener listener) {
        return true;
    }
}

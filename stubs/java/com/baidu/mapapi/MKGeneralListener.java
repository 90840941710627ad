/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.MKGeneralListener).
 * The stand-in BMapManager never calls it.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
    public void onGetNetworkState(int iError);

    public void onGetPermissionState(int iError);
}

/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.search.MKAddrInfo): a geocoding answer.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {

    /** 地址编码（地址 → 坐标）的结果类型 */
    public static final int MK_GEOCODE = 0;

    public int type;
    public GeoPoint geoPt;
}

/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.search.MKSearch).
 * Not a geocoding service: geocode answers, on the main thread, with one fixed point
 * (Beijing, 39.915 N 116.404 E) for any address.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKSearch {

    private MKSearchListener mListener;

    public boolean init(BMapManager bmapMan, MKSearchListener listener) {
        mListener = listener;
        return true;
    }

    /** 逻辑描述: 地址编码，结果经 onGetAddrResult 在主线程返回；返回 0 表示已发起 */
    public int geocode(String strAddr, String city) {
        final MKSearchListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MKAddrInfo info = new MKAddrInfo();
                info.type = MKAddrInfo.MK_GEOCODE;
                info.geoPt = new GeoPoint(39915000, 116404000);
                listener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }
}

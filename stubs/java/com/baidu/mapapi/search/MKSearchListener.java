/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.search.MKSearchListener).
 * The stand-in MKSearch only ever calls onGetAddrResult.
 */
package com.baidu.mapapi.search;

public interface MKSearchListener {
    public void onGetPoiResult(MKPoiResult res, int type, int error);

    public void onGetTransitRouteResult(MKTransitRouteResult res, int error);

    public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);

    public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);

    public void onGetAddrResult(MKAddrInfo res, int error);

    public void onGetBusDetailResult(MKBusLineResult result, int iError);

    public void onGetSuggestionResult(MKSuggestionResult res, int error);

    public void onGetPoiDetailSearchResult(int type, int error);

    public void onGetShareUrlResult(MKShareUrlResult result, int type, int error);
}

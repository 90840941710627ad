/*
 * Stand-in for the Baidu Map SDK v2.x (com.baidu.mapapi.search.MKPoiResult): only a type that
 * MKSearchListener names; the stand-in MKSearch never answers with it.
 */
package com.baidu.mapapi.search;

public class MKPoiResult {
}

// Stand-in for the Baidu search SDK class GeoCodeResult: the result of an address lookup (none is made here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}

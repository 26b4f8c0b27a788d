// Stand-in for the Baidu search SDK class TransitRouteResult: the result of a transit search (none is made here).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}

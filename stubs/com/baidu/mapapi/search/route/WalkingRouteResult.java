// Stand-in for the Baidu search SDK class WalkingRouteResult: the result of a walking search (none is made here).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}

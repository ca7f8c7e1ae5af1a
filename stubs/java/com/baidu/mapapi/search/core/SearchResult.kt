// Stand-in for Baidu's map SDK search result base com.baidu.mapapi.search.core.SearchResult and its
// POI entry com.baidu.mapapi.search.core.PoiInfo (the SDK is not served here). Only the members
// the app reads.
package com.baidu.mapapi.search.core

open class SearchResult {
    /**
     * Only two of the SDK's many error codes.
     */
    enum class ERRORNO { NO_ERROR, RESULT_NOT_FOUND }

    @JvmField
    var error: ERRORNO = ERRORNO.NO_ERROR
}

class PoiInfo {
    @JvmField var name: String? = null
    @JvmField var address: String? = null
    @JvmField var tag: String? = null
    /** Distance from the searched point, in metres. */
    @JvmField var distance: Int = 0
}

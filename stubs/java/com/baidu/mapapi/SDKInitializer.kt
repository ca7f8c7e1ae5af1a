// Stand-in for Baidu's map SDK (com.baidu.mapapi.SDKInitializer), which is not served here. Only the
// members the app calls: the privacy consent, the API key and the start-up. As with the real SDK,
// start-up is refused until the user's privacy consent is set, and the search classes (GeoCoder)
// refuse to work before start-up. The key is kept as given; this stand-in calls no Baidu service.
package com.baidu.mapapi

import android.content.Context
import com.baidu.mapapi.common.BaiduMapSDKException

object SDKInitializer {
    @Volatile
    private var agreedPrivacy = false

    @Volatile
    var apiKey: String = ""
        private set

    @Volatile
    internal var initialized = false
        private set

    @JvmStatic
    fun setAgreePrivacy(context: Context, agree: Boolean) {
        agreedPrivacy = agree
    }

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    @JvmStatic
    fun initialize(context: Context) {
        if (!agreedPrivacy) {
            throw BaiduMapSDKException("not agree privacyMode, please invoke SDKInitializer.setAgreePrivacy(Context, boolean) function")
        }
        // The context is ignored, whereas the real SDK keeps the application context.
        initialized = true
    }
}

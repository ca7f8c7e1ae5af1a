// Stand-in for Baidu's map SDK exception com.baidu.mapapi.common.BaiduMapSDKException (the SDK is
// not served here); thrown by the SDKInitializer stand-in.
package com.baidu.mapapi.common

class BaiduMapSDKException(message: String) : RuntimeException(message)

/* 微信旧版 SDK（com.tencent.mm.sdk，未在此处提供）的替身：请求的基类。 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}

/*
 * Bridges the ZOLOZ SDK in two ways: it reads device meta info and passes it to the success
 * callback, or it builds a ZLZRequest from bizConfig and starts verification on the main
 * dispatcher. The verification result is routed to the caller's callbacks through MYIZLZCallback.
 * The ByJs variants wrap JS callbacks into the same option types.
 */
package uts.sdk.modules.xingZOLOZ

import com.ap.zoloz.hummer.api.ZLZFacade
import com.ap.zoloz.hummer.api.ZLZRequest
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

val zolozgetmetainfo = fun(options: ZolozOptions){
    val metaInfo = ZLZFacade.getMetaInfo(UTSAndroid.getAppContext());
    // 调用调用成功异步回调
    if(options.success != null) {
        options.success!!(metaInfo)
    }
}

val zolozstart = fun(options: ZolozStartOptions){
    var request = ZLZRequest();
    //设置业务参数
    var activity = UTSAndroid.getUniActivity();
    // A null or empty locale falls back to en-US; for example, locale "" sends zlzLocale "en-US".
    val locale = if(options.bizConfig.locale != null && options.bizConfig.locale != "") {
        options.bizConfig.locale as String
    } else {
        "en-US"
    }
    // Without a current activity, the request is neither filled nor started, and no callback runs.
    if (activity != null) {
        request.bizConfig.put("zlzContext", activity)
        request.bizConfig.put("zlzLocale", locale)
        request.bizConfig.put("chameleon_config_path", "config_realId_native.zip")
        request.bizConfig.put("public_key", options.bizConfig.rsaPubKey)
        // 设置zlzConfig
        request.zlzConfig = options.bizConfig.zlzConfig
        var zlzFacade = ZLZFacade.getInstance();
        // 在主线程启动认证流程
        UTSAndroid.getDispatcher("main").async(fun(_: Any?){
            //调用
            console.log("zlzFacade",zlzFacade)
            zlzFacade.start(request, MYIZLZCallback(options))
        }, null)
    }
    
}
/**
 * Each lambda forwards to the JS callback only when that callback is set.
 */
fun zolozgetmetainfoByJs(options: ZolozOptionsJSONObject) {
    zolozgetmetainfo(ZolozOptions({ o -> options.success?.invoke(o) }, { o -> options.fail?.invoke(o)}, { o -> options.complete?.invoke(o)  }))
}
fun zolozstartByJs(options: ZolozStartOptionsJSONObject) {
    zolozstart(ZolozStartOptions(options.bizConfig, { o -> options.success?.invoke(o) }, { o -> options.fail?.invoke(o)}, { o -> options.complete?.invoke(o)  }))
}

/*
 * Routes the outcome of the ZOLOZ flow to the caller's options. A finished flow goes to success,
 * while an interrupted one is logged and goes to fail. In both cases complete runs afterwards with
 * the same response.
 */
package uts.sdk.modules.xingZOLOZ

import com.ap.zoloz.hummer.api.IZLZCallback
import com.ap.zoloz.hummer.api.ZLZResponse
import io.dcloud.uts.console

open class MYIZLZCallback(private var options: ZolozStartOptions) : IZLZCallback {

    override fun onCompleted(response: ZLZResponse) {
        //获取流程运行结束返回结果
        // 调用调用成功异步回调
        if (this.options.success != null) {
            this.options.success!!(response)
        }
        // 调用调用完成异步回调
        if (this.options.complete != null) {
            this.options.complete!!(response)
        }
    }

    override fun onInterrupted(response: ZLZResponse){
        console.error("onInterrupted",response)
        // 调用调用失败异步回调
        if (this.options.fail != null) {
            this.options.fail!!(response)
        }

        // 调用调用完成异步回调
        if (this.options.complete != null) {
            this.options.complete!!(response)
        }
    }

}

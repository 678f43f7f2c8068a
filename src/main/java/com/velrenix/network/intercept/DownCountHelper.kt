package com.velrenix.network.intercept

import java.util.concurrent.atomic.AtomicInteger

/**
 * @Description 用于统计降级相关数据
 */
class DownCountHelper {

    //失败限流计数
    private var downCount = AtomicInteger(0)

    //降级监听
    internal var listener: CronetInterceptListener? = null

    //限流阀值
    internal var limitDownCount: Int = 10

    /**
     * 判断是否降级
     */
    fun isAboveLimit(): Boolean {
        // With the default limit of 10, the tenth counted failure turns downgrade on.
        return downCount.get() >= limitDownCount
    }

    /**
     * 重置限流计数
     */
    fun resetCount() {
        downCount.set(0)
    }

    /**
     * 失败后的降级策略
     */
    fun triggerDown(downCallBack: () -> Unit) {
        // The atomic increment counts every concurrent failure once.
        // Because of >=, the listener fires again on each failure past the limit.
        if (downCount.incrementAndGet() >= limitDownCount) {
            listener?.onDowngrade()
            downCallBack.invoke()
        }
    }
}

/*
 * Classifies failed OkHttp responses and exception messages as network-down cases, with 429 kept
 * apart as server rate limiting. The response checks look only at the HTTP code. The exception
 * check looks for one of the listed error names inside the message and maps it to a numeric code,
 * and NONE_NET_DOWN_CODE (-1) means no match.
 */
package com.velrenix.network.extension

import okhttp3.Response

const val NONE_NET_DOWN_CODE = -1

/**
 * 网络错误回退项
 */
private val errorCronetList = listOf(
    "ERR_NAME_NOT_RESOLVED",//域名无法解析

    "ERR_TIMED_OUT",//请求超时

    "ERR_CONNECTION_CLOSED",//连接关闭
    "ERR_CONNECTION_TIMED_OUT",//连接超时
    "ERR_CONNECTION_REFUSED",//连接拒绝
    "ERR_CONNECTION_RESET",//连接被重置

    "ERR_ADDRESS_UNREACHABLE",//地址不可达
    "ERR_QUIC_PROTOCOL_ERROR",//QUIC协议错误
    "ERR_SSL_VERSION_OR_CIPHER_MISMATCH",//SSL版本或密文不匹配

    "ERR_CERT_COMMON_NAME_INVALID"//SSL证书域名不匹配
)


/**
 * 获取错误回退项
 */
internal fun getErrorCronetList() = errorCronetList

/**
 * 是否是net Down 并且 返回 该错误码
 */
internal fun Response.isNetDownRequest(): Int {
    // Returns the code itself for 400–499 other than 429, or for 505: 404 gives 404, while 429 and
    // 500 both give -1.
    return if (!isServerLimit() &&
        (code in 400..499 || code == 505)) {
        code
    } else {
        NONE_NET_DOWN_CODE
    }
}

/**
 * This is broader than isNetDownRequest, because any 4xx or 5xx other than 429 counts, so 503
 * gives true.
 */
internal fun Response.isNetDownCount(): Boolean {
    return !isServerLimit() && code in 400..599
}

/**
 * 是否是服务器限流
 */
fun Response.isServerLimit(): Boolean {
    return code == 429
}

/**
 * 错误名是否是net Down 并且 返回 该错误码
 */
internal fun Exception.isNetDownRequest(): Int {
    // find returns the first entry contained in the message, so list order decides when several
    // names appear, and a null message matches nothing and gives -1.
    val result = errorCronetList.find {
        message?.contains(it) == true
    }
    return when (result) {
        "ERR_CONNECTION_TIMED_OUT" -> 1013
        "ERR_QUIC_PROTOCOL_ERROR" -> 1007
        "ERR_CONNECTION_CLOSED" -> 1046
        "ERR_TIMED_OUT" -> 1008
        "ERR_CONNECTION_RESET" -> 1048
        "ERR_SSL_VERSION_OR_CIPHER_MISMATCH" -> 1016
        "ERR_CONNECTION_REFUSED" -> 1047
        "ERR_ADDRESS_UNREACHABLE" -> 1006
        "ERR_NAME_NOT_RESOLVED" -> 1005
        "ERR_CERT_COMMON_NAME_INVALID" -> 1009
        else -> NONE_NET_DOWN_CODE
    }
}

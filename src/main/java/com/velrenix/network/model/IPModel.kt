/*
 * One parsed answer record: a numeric type code and its data string.
 */
package com.velrenix.network.model

class IPModel {
    // 1:ipv4  28: ipv6
    var type = 0
    var data: String? = null
}

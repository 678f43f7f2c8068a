/*
 * Declares one callback, onDowngrade, for code that reacts to a downgrade.
 */
package com.velrenix.network.intercept

interface CronetInterceptListener {

    fun onDowngrade()

}

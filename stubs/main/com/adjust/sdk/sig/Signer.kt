/*
 * STAND-IN for Adjust's signature library (com.adjust.signature:adjust-android-signature), which no
 * registry here serves. It is not the library: the SDK finds this class by reflection and so starts,
 * but nothing is signed; signing is the ad service's own work. Only the members the SDK calls are here.
 */
package com.adjust.sdk.sig

import android.content.Context

class Signer {
    /** the SDK calls this when the app comes to the front; there is no signing state to renew */
    fun onResume() = Unit

    /** leaves the output as it is: a package goes out unsigned */
    @Suppress("UNUSED_PARAMETER")
    fun sign(context: Context, parameters: Map<String, String>, extra: Map<String, String>, output: Map<String, String>) = Unit
}

/*
 * Runs the same web page as ShowAdPage and only adds a log line after the parent's onCreate.
 */
package android.app.content.ad

import android.os.Bundle
import AppLog.Logger

class ThirdWebPage : ShowAdPage() {
    private val TAG = "ThirdWebPage"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.info(TAG, "onCreate: ")
    }

}

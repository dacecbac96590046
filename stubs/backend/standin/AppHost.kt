/*
 * STAND-IN for a device: runs the app in the Robolectric host against the backend stand-in and
 * prints what a user would see. It is started by the README's command, not by the tests:
 *   mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin

import android.app.content.ad.ShowAdPage
import android.view.View
import android.view.ViewGroup
import com.cocos.game.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private fun describe(view: View, depth: Int = 0): String {
        val name = view.context.resources.run { if (view.id != View.NO_ID) getResourceEntryName(view.id) else "" }
        val line = "  ".repeat(depth) + view.javaClass.simpleName + (if (name.isEmpty()) "" else " #$name") +
            " ${view.width}x${view.height}" + (if (view.isShown) "" else " (hidden)")
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).map { describe(group.getChildAt(it), depth + 1) } }
        return (listOf(line) + (children ?: emptyList())).joinToString("\n")
    }

    @Test
    fun run() {
        val backend = BackendStandIn().start()
        try {
            Device.prepare()
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            println("== start screen (${start.javaClass.simpleName})")
            println(describe(start.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)))
            val app = shadowOf(RuntimeEnvironment.getApplication())
            Device.idleUntil { app.peekNextStartedActivity() != null }
            val intent = app.nextStartedActivity
            if (intent == null) {
                println("== no game address was found; the start screen stays")
                return
            }
            println("== game address found at start: ${intent.getStringExtra("url")}")
            val page = Robolectric.buildActivity(ShowAdPage::class.java, intent).setup().get()
            val webView = shadowOf(page.webHelper.webView)
            Device.idleUntil { webView.lastLoadedUrl != null }
            println("== game page (${page.javaClass.simpleName})")
            println(describe(page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)))
            Device.idleUntil(2000) { start.isFinishing }
            println("== the WebView loaded: ${webView.lastLoadedUrl}; the start screen finished=${start.isFinishing}")
            println("(Robolectric's WebView neither renders nor reports progress, so it has no size and the loading layer stays)")
        } finally {
            backend.stop()
        }
    }
}

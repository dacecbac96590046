/*
 * A draggable floating button is laid over an activity's content view and docks to its left or
 * right edge. onTouch runs a three-state machine (docked, dragging, expanded). updateStateViews
 * applies each state's scale and child visibility, and snapToDockSide moves the view to the chosen
 * edge using the cached screen width. A tap runs the click listener, which either asks for
 * confirmation or calls MenuListener.onDismiss directly. show attaches the view once, and refresh
 * reads the screen size and places the view at the posY fraction of the height.
 */
package android.app.content.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.device.BitmapUtils
import AppLog.Logger

@SuppressLint("ClickableViewAccessibility")
class WebMenu : LinearLayout, View.OnTouchListener {
    /**
     * The dock sides and states are plain strings compared with ==, so a value other than these
     * matches no branch in updateStateViews or onTouch.
     */
    val DOCK_LEFT = "dockLeft"
    val DOCK_RIGHT = "dockRight"
    val STATE_DOCKED = "stateDocked"
    val STATE_DRAGGING = "stateDragging"
    val STATE_EXPANDED = "stateExpanded"

    /**
     * ACTION_UP turns docked into expanded, and turns dragging or expanded back into docked.
     */
    private var dockState = STATE_DOCKED
    private var dockSide = DOCK_LEFT

    /**
     * This is in raw pixels, not dp, so a move of 3 px on either axis starts a drag.
     */
    private val touchSlop = 2
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Set only by updateScreenSize through refresh and zero before that, so a right-side snap
     * gives a negative x, which setX clamps to 0.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /*views*/
    private var collapsedIcon: View? = null
    /**
     * The rounded horizontal container that holds iconView and is the only child added to this
     * view.
     */
    private var menuLayout: LinearLayout? = null
    /**
     * collapsedIcon and menuPanel are never assigned, so their null checks in updateStateViews
     * skip them; of the children, only iconView's visibility changes.
     */
    private var menuPanel: View? = null
    private var iconView: View? = null
    /*views*/

    private val iconSize = dpToPx(45f)
    /**
     * At density 2, both iconSize and edgeInset are 90 px (45 * 2 + 0.5 = 90.5, truncated).
     */
    private val edgeInset = dpToPx(45f)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    /**
     * Children are built before the listener is set, and the view handles its own touches.
     */
    private fun init(context: Context) {
        initViews(context)
        setOnTouchListener(this)
    }

    /**
     * Moves the menu horizontally to the docked screen edge.
     */
    private fun snapToDockSide() {
        if (dockSide == DOCK_LEFT) {
            x = 0f
        } else if (dockSide == DOCK_RIGHT) {
            // Uses the current width, which is 0 before layout, so an early right snap puts the
            // left edge at screenWidth.
            x = (screenWidth - width).toFloat()
        }
    }

    /**
     * When true, a click shows the dialog instead of calling onDismiss directly.
     */
    var needConfirm: Boolean = false

    /**
     * 显示确认框.
     */
    private fun showConfirmDialog() {
        // If building or showing the dialog throws, the error is logged and onDismiss is still
        // called, so a failed confirmation still dismisses.
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Tips")
            builder.setMessage("Do you need to return to the lobby?")
            // Yes closes the dialog and then notifies the listener; No only closes it.
            builder.setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                menuListener?.onDismiss()
            }
            builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.errorWithThrowable("WebMenu", "showConfirm: ", e)
            menuListener?.onDismiss()
        }
    }

    /**
     * Updates the scale and visibility of the views for the current state.
     */
    private fun updateStateViews() {
        // Docked resets the mirroring and posts the snap so that it runs after the current touch
        // handling finishes.
        if (dockState == STATE_DOCKED) {
            scaleX = 1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = GONE
            if (menuPanel != null) menuPanel!!.visibility = GONE
            post { snapToDockSide() }
        } else if (dockState == STATE_DRAGGING) {
            scaleX = 1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = GONE
            if (menuPanel != null) menuPanel!!.visibility = GONE
        } else if (dockState == STATE_EXPANDED) {
            // On the right side the view is mirrored with scaleX -1, so its content faces away
            // from the edge.
            scaleX = if (DOCK_LEFT == dockSide) 1f else -1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = INVISIBLE
            if (menuPanel != null) menuPanel!!.visibility = VISIBLE
            if (iconView != null) iconView!!.visibility = VISIBLE
            post { // keep the expanded menu inside the right screen edge
                // For example, with screenWidth 1080 and edgeInset 90, an x of 1000 becomes 990.
                if (x > screenWidth - edgeInset) {
                    x = (screenWidth - edgeInset).toFloat()
                }
            }
        }
    }

    /**
     * A fraction of the screen height used by refresh: 0.35 on a 2000 px screen gives y = 700.
     */
    var posY = 0.35f

    private fun getBackGroundDrawable(): GradientDrawable {
        val shapeBg = GradientDrawable().apply {
            cornerRadius = 90f
            shape = GradientDrawable.RECTANGLE
        }
        // Black with alpha 0x99 behind the icon; the 90 px corner radius rounds the ends of the
        // container.
        shapeBg.setColor(Color.parseColor("#99000000"))
        return shapeBg
    }

    private fun getScreenSize(): IntArray {
        var screenWidth: Int
        var screenHeight: Int
        // From API 30 on, the current window bounds are used; older versions use display metrics,
        // and the two sources can report different sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            val windowMetrics = display.currentWindowMetrics
            screenWidth = windowMetrics.bounds.width()
            screenHeight = windowMetrics.bounds.height()
        } else {
            val dm = context.resources.displayMetrics
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels
        }
        return intArrayOf(screenWidth, screenHeight)
    }

    private fun initViews(context: Context) {
        menuLayout = LinearLayout(context)
        menuLayout!!.orientation = HORIZONTAL
        menuLayout!!.gravity = Gravity.CENTER_VERTICAL
        menuLayout!!.background = getBackGroundDrawable()
        iconView = ImageView(context)
        (iconView as ImageView).scaleType = ImageView.ScaleType.CENTER_CROP
        val imgParams = LinearLayout.LayoutParams(iconSize, iconSize)
        // These margins are raw pixels, not dp.
        imgParams.setMargins(5, 8, 6, 5)
        (iconView as ImageView).setImageBitmap(
            BitmapUtils.decodeBase64Image("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFIAAABSCAYAAADHLIObAAABA0lEQVR42u3csQ3DMBADQG2YoTNUymSBNAZomZJOAHvjOln/HKPovN6f75UM5zoa3Al4R6DOxtsOtQVwWdBWwKVAV0GsxVwNsBJ0dcQKzF0QH8XcDfERzF0Rp2LujjgF8xTEWzFPQ7wF81TEKObpiBFMgCFMeAFIcAFMYCFMWAFIUCFMSAFIQCFMOCB7IMGEMKGA7IEEEsKEARIkSPkPCSKECQEkSJACEiRIkAISJEhx3/b3ByRIAekl0bs2SDH/YxoNpJjaNUNus8Gejdj+so9oOxYkTC0Cei00rUCE2YKo0gtmJ6LaQ5idiKphgXYCqs9W6K4h/xjABtRxwoFXhNv07T8Tw5TD0uChkQAAAABJRU5ErkJggg==")
        )
        iconView!!.layoutParams = imgParams
        menuLayout!!.addView(iconView)
        addView(menuLayout)
        // The listener is set on the whole view; the performClick call in ACTION_UP triggers it
        // after a tap on the docked button.
        setOnClickListener {

            if (needConfirm) {
                showConfirmDialog()
            } else {
                menuListener?.onDismiss()
            }

        }
        // Applies the starting docked state, which posts an initial snap.
        updateStateViews()
    }

    private fun dpToPx(dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Rounds to the nearest pixel: 45 dp at density 2.75 is 123.75 + 0.5 = 124.25, which
        // truncates to 124.
        return (dp * density + 0.5f).toInt()
    }

    private fun updateScreenSize() {
        val size = getScreenSize()
        screenWidth = size[0]
        screenHeight = size[1]
    }

    fun refresh() {
        // Posted so it runs after the view is attached and measured, when width is known for the
        // snap.
        post {
            updateScreenSize()
            snapToDockSide()
            // Truncated to a whole pixel before being converted back to a float.
            y = (screenHeight * posY).toInt().toFloat()
        }
    }


    /**
     * Only negative values are clamped; there is no upper bound, so the right-edge limits come
     * from snapToDockSide and the post for the expanded state.
     */
    override fun setX(x: Float) {
        var clampedX = x
        if (clampedX < 0) {
            clampedX = 0f
        }
        super.setX(clampedX)
    }

    override fun setY(y: Float) {
        var clampedY = y
        if (clampedY < 0) {
            clampedY = 0f
        }
        super.setY(clampedY)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Raw screen coordinates, so positions line up with the screen size whatever the view's
        // own offset is.
        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = x
                touchStartY = y
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val diffX = x - touchStartX
                val diffY = y - touchStartY
                // Dragging starts once the finger has moved more than 2 px on either axis.
                if (Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop) {
                    dockState = STATE_DRAGGING
                    updateStateViews()
                    // Offset by iconSize, so the view sits one icon size up and to the left of the
                    // finger.
                    setX(x - iconSize)
                    setY(y - iconSize)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {

                // Only a release without a drag reaches here in the docked state; performClick may
                // go straight to onDismiss.
                if (STATE_DOCKED == dockState) {
                    dockState = STATE_EXPANDED
                    view.performClick() //展开按钮.
                } else if (STATE_DRAGGING == dockState) {
                    dockState = STATE_DOCKED
                } else if (STATE_EXPANDED == dockState) {
                    dockState = STATE_DOCKED
                }
                // The state is applied before the side is recomputed. A docked state's posted snap
                // therefore runs after the dockSide assignment below and uses the new dockSide.
                updateStateViews()
                // The side follows the finger at release: with screenWidth 1080, a release at 540
                // docks left and one at 541 docks right.
                dockSide = if (x <= screenWidth / 2f) DOCK_LEFT else DOCK_RIGHT
                snapToDockSide()
                // Cleared so the next gesture starts from its own ACTION_DOWN.
                touchStartY = 0f
                touchStartX = 0f
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture always returns to docked, without recomputing the side, and
                // is reported as not consumed.
                dockState = STATE_DOCKED
                updateStateViews()
                touchStartY = 0f
                touchStartX = 0f
                return false
            }
        }

        // Other actions, such as extra pointers, are left unconsumed.
        return false
    }

    fun attachToActivity() {
        // Throws ClassCastException if the view was built with a context that is not an Activity.
        val activity = context as Activity
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        root!!.addView(this, params)
        // Positions the view, since it is added at 0,0 with wrap-content size.
        refresh()
    }

    /**
     * Puts the menu on the screen once; shown again, the one menu stays and takes the new position.
     */
    fun show() {
        if (parent == null) attachToActivity() else refresh()
    }

    /**
     * Takes the menu off the screen again.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Only one listener is held; setting a new one replaces it, and null removes it.
     */
    private var menuListener: MenuListener? = null

    fun setMenuListener(menuListener: MenuListener?) {
        this.menuListener = menuListener
    }

    interface MenuListener {

        fun onDismiss()
    }
}

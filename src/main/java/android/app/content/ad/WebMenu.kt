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
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.device.BitmapUtils

@SuppressLint("ClickableViewAccessibility")
class WebMenu : LinearLayout, View.OnTouchListener {
    val DOCK_LEFT = "dockLeft"
    val DOCK_RIGHT = "dockRight"
    val STATE_DOCKED = "stateDocked"
    val STATE_DRAGGING = "stateDragging"
    val STATE_EXPANDED = "stateExpanded"

    /**
     * States and sides are plain strings compared with ==, so only these exact constants are
     * recognised.
     */
    private var dockState = STATE_DOCKED
    private var dockSide = DOCK_LEFT

    /**
     * The slop is 2 px, not converted from dp.
     */
    private val touchSlop = 2
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var screenWidth = 0
    private var screenHeight = 0

    /*views*/
    private var collapsedIcon: View? = null
    private var menuLayout: LinearLayout? = null
    private var menuPanel: View? = null
    private var iconView: View? = null
    /*views*/

    private val iconSize = dpToPx(45f)
    /**
     * These are initialised before either constructor body runs init. initViews can therefore use
     * iconSize, and the super constructor has already set context.
     */
    private val edgeInset = dpToPx(45f)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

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
            x = (screenWidth - width).toFloat()
        }
    }

    /**
     * When true, a tap asks for confirmation before onDismiss; when false it dismisses at once.
     */
    var needConfirm: Boolean = false

    /**
     * 显示确认框.
     */
    private fun showConfirmDialog() {
        // AlertDialog.Builder from appcompat can throw if the context lacks an AppCompat theme. On
        // any failure the listener is called directly, so the tap still dismisses.
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Tips")
            builder.setMessage("Do you need to return to the lobby?")
            builder.setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                // menuListener may be null; the call is then skipped.
                menuListener?.onDismiss()
            }
            builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } catch (e: Exception) {
            e.printStackTrace()
            AppLog.errorWithThrowable("WebMenu", "showConfirm: ", e)
            menuListener?.onDismiss()
        }
    }

    /**
     * Updates the scale and visibility of the views for the current state.
     */
    private fun updateStateViews() {
        if (dockState == STATE_DOCKED) {
            scaleX = 1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = GONE
            if (menuPanel != null) menuPanel!!.visibility = GONE
            // This is posted so the snap runs after layout, when width reflects the views just
            // hidden. Right docking needs width for screenWidth - width.
            post { snapToDockSide() }
        } else if (dockState == STATE_DRAGGING) {
            scaleX = 1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = GONE
            if (menuPanel != null) menuPanel!!.visibility = GONE
        } else if (dockState == STATE_EXPANDED) {
            // On the right edge the expanded view is mirrored horizontally, so the panel opens
            // toward the screen centre.
            scaleX = if (DOCK_LEFT == dockSide) 1f else -1f
            if (collapsedIcon != null) collapsedIcon!!.visibility = INVISIBLE
            if (menuPanel != null) menuPanel!!.visibility = VISIBLE
            if (iconView != null) iconView!!.visibility = VISIBLE
            // The clamp runs after layout so x is the final position. For example, on a 1080 px
            // screen with edgeInset 124 px, x is capped at 956.
            post { // keep the expanded menu inside the right screen edge
                if (x > screenWidth - edgeInset) {
                    x = (screenWidth - edgeInset).toFloat()
                }
            }
        }
    }

    /**
     * This is the vertical position as a fraction of screen height, applied on refresh.
     */
    var posY = 0.35f

    private fun getBackGroundDrawable(): GradientDrawable {
        val shapeBg = GradientDrawable().apply {
            // The radius is in pixels, not dp.
            cornerRadius = 90f
            shape = GradientDrawable.RECTANGLE
        }
        // The 0x99 alpha is 153/255, about 60 % opaque black.
        shapeBg.setColor(Color.parseColor("#99000000"))
        return shapeBg
    }

    private fun getScreenSize(): IntArray {
        var screenWidth: Int
        var screenHeight: Int
        // On API 30 and later the size comes from the window's current bounds; earlier versions
        // use the resources' display metrics.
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
        // The margins are raw pixels, not converted from dp.
        imgParams.setMargins(5, 8, 6, 5)
        (iconView as ImageView).setImageBitmap(
            BitmapUtils.decodeBase64Image("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFIAAABSCAYAAADHLIObAAAgAElEQVR4nMWde5Qc1X3nv/fWu5/z0MzoNXrPaKSRhIRAIAORMeERMFnAgRDO8TpeHJJd7GUTO3t87D05wYn37NrxJvFjnZONgzeJY+xsnKyzxuAHYBsDskAYAULWSOg10sxoRqOe7q7Xfe4f1dWqbvVIQojwO+eeqqnqrqr76e/v/u6zhuCdNw/AKgADhmH0SSmXAihTSotKKQuAAyCmlHIATCkVA5gzDGNcSjkNYArAGwDCdyoDAEDeofuOGoaxQUo5CmDRJbrmhGEYr0kpXwWwHwC/RNe9IHtbQGqtvfZjnuf1cc63a60vV0r1ZM/19fXZg4ODTn9/f7m/v98rFIpWPp9zAMC2bSP9HGNMcs4xOztbP3nyZBiGITtx4kQwNjZWz16PUjpLCNltWdZzURQdfTvy2G6XFGQGoAUAtVrNuu+++zYeOXLkhsnJyWUAMD09zfr6+uz169d3LV++vDw4OFhetGiR29XVbXv57nwuXyCOVzBN29bt1xeMES1jwhjngV/XTMZhZeYkqnOV+tjYWG18fHzu4MGDlbGxsQCAAgBK6SGl1HcAvHwp89pulwxkFmIWIOd8NQCcOnWKr1+/vmt0dMOCNWtWdy9attLrKvXm+vsHPADwY84AoO7HDgDU5+aiiAkwxmQYRQoAYqEAAI5JAQCe69JSIWcsWNBF47AuKtVTwanJ49Heva/PvvHGwerjjz8+nnnECQDfBvDCpcpz1i41SOvjH//44GOPPXavZVlD6bnVq1cvGB4e7h0aGioMLF5VSuEBwNRsnYiozqJYqogJAGjCS8GxWKgwjDQAxLHf2AoShTUBAFHE1cDCfmtJf8lYuqjPyOUL5NTJY/Xjx8eDF154Yerpp58+Pj09zRq33Afg75GAvWR2SUE6jnPThg0bfgMAisWi99GPfmzzNde8a7Hjuub4+Ikwny/QKIpVtR6LSmVW+AHTKUDGmASArPpYg2QKUaqYCi5kHAvCOddSRDKKuBKCKymEiuNASsFUf1+PNzqy1t20ab13cmZybuLoofC555478Q//8A9HkLh8bNv29xljj+ESBaVLBbKPUvpbw8PDG3K5HL3hhhvWfOIT/+Xyrq4S4ZyjVquJIGTy5EyVzdV8Xq/VEAZ1GUuLnAsgMD9EIbjiXGoluYqjUAghtJRMScFUFEYaKhKe65hXXnlF9zXbrzAnZ2bC3TufPfWzn/3s+I9+9KMZAKpRfv4vANNvFYBx/o+c166glD7Y29s76DiOuWPHu5f94R8+vM3zXMI5x+zpqj41cyqYOjkrpqZnxVxlVp6uxpIJ6LrvSyGE9iOmw5ArxqUWUZVETCkhBGLmU85iJSVHGDJIqc6CKARXWimtlILWUrM4llopIrggtbovX3nt9bnnnn+x3l3uKl33S9eW16xeVS6VSuaJEyfqvu93UUq3aa1PATjxjoG0bfvfSCnv01rbS5Ys8e64446hO+5834r+/l6Xc6YmJqfiExPT4cmZSjQ9MysD31dhFKowVpqFc0qyEHU/IJJFiJhSMfMplxrt8FKASim0Q5RCqKwalVJaK0U4j7hSigghFAt9+vOXX64ePHiYr1i+1L36qqt7Fi4cKE1PT1emp6cNAFtt26ZSyjfQiPb/miA/IKX8ZQAYGRnJv//9799w9913Dw4Nre4OQianpiZqxycmg5PTFVX3ayoMIz1X82UURrruB4RxSSqhAI/qhPMYXCoVhgycCZ3CA4AUIIAmRADQWukGtBY1SiGIYJHmSSUAQggFraiUUs+ePi1+9sLPg/4FZfdd1+3oXrNqZXc+n6d79+6tSimHAJQB7L0YmBcD0gLwfgDXAqAjIyO5Bx54YPOv/uody7q6e73Z2dn40OHDbOLEiXCuHtEwjHQU1uDXmarXKprzGEEYEc5jQHEShrEUQmolYsIEtFIK2SQEVyqBpVOI86mRswSekgJSCh36NQWtKABIKTVnkQrDutr98z3+6ZlJ/p4bb+5dtHAgZ1kW9u7dWwUweLEwLwZkFqL3wAMPbL7llluXWrZrjo8fC44cnYgrs9MqiiIdhCGpVmZltRYlAGNJq/VICSG1EFJXfca51CpNWgmtldBKaaTwAIBzqRu7TYgAkFWjVlILISBYIzhJoQVnSVWJxZKzSMUs0oL5Mg5CsXffvnjvK3v46IYNuU2bNnUZhqHfCsw3C/JXANzcDhEAjhw+WJmePqn8elUFMUcQBPp0JVBxVEcchapa85VgkYIWuuYHnLFYasl0mhgnWgilhVBaCqG1JiQBqqEkV1orrbXSKcSz1MiF0koRJQViFkkAEJzpLEQe+wBAlVRSSEmmZ2bY66+9Go+Ojua3bdvWQwhRGZgxgANvB8grkKiRDg0N5e6///6NN91061KltN6/f18tCAJar/uy7gckDCNVrc4hjkJV85nisS+hha5FWjEuFY8DpSTXSnIdMkMyrhWApgqVUlpKrtKUPZ6FCKCpxjTIZN06CxEAlEyqjGEQUpBEbbOnZsSBAwfYyMi63JYtl2eVOYKk0n5B0fxCQfZRSh/UWrt9fX3mvffeO3L77bcPGoZFDxz4RV0ITut1X/pBSAO/LsIwpIwJFfg1IXggIhbTWqCkklz7QSiEVDpNWjFoxSAEtBRCEyQue66UKlFrqVM1SiFIHNVZtVblIg5JzGKZwBNayqTFpBWXAChnHIIzw6AGlVKoSqUiDhw4wEZHR/MbN24sHT16dGZiYkIA2ADgJQD1+cC8GZAWpfQjSqkBAOS+++5b+75f+/XlhXzJ3rfv1aBaram6H/BqPTCq1TmEIUMU1oVfr/KIxdSPiA7rdaFErJWIdRhGXHKmJGdKKEMLqZSQSoEk6pKSaym5BghpDzycR0pKrlOAWknNuVBxUEcY1qUfBAKSG4yzOAGWVPJTkEpyDYAyzoVBDco5I4RQA9CyUqmImZlTGN2wITe0Zk3Xyy+/PBUEgUEpXa61fh7nKS/PC9K27duFEFcBoHfffffy22+/fdng4PLivn2vBqkK67WqzqqQsVgGQchZLAiPQ+lHknOhFRe65WGIFuCSaKWSso8QDa0SVwUB1gwP5++84739N7zn3YtH1g27NT9S01MnohQgZwz16qys+3UmRNIaYiziAMCimBECIwpDn1BiCeZLHguZlo8gUFIwSQg1UpiHDx+Oy+USvfnmm3sMwzR27dpV0Vp3GYZha61fu2iQrusui+P4t9AoF++8886ha665buGJE8dqJyYmWRiGMgwC1OohicK6iKNIBVEAvx7qOOZIqixRJHigIwYlhDwrZQOOJiZJy8Krr7qy57Zbb1nieZ4NAJ7n2etGhsssjuXhw0f8oF7hlcpsE2ACzxcAEIdRso3CCACgYyghuVKaAoCQkgBJNQnQkhBqhGFICIEaGxuLFi9enLvmmmsWVKtz/oEDB2pa65Wu674shJi7KJBCiA8B6AeAu+66a80dd9yxtO4H+hf794d+EFm1Ws1IKtGBDMNQRCymURBLzoUMI1/FURBHMdNKaVAIRAxKSqU7JdOgJAV6y4039N1w442LDUrQntasWV1kjKmfv/xSM1Ms8oVsRPMmxDhodkZIzgSgKWORDMNAayWVVlJxzjWllEZRKAFQAFRKoY4dG+fr1693R0bWFnft2jURBIFWSg2ey8XPBfIKALcAIDt27Fjwvvf92qolSxZ7L+7eXZurVGgYhtSvV3kcRaoe+IijmLFYkBRiFMWxUhpcMKWU1EpJzZkQWgnVnqhh0RTonb9238Lrr7+uI8Q0rR1eUyyXy2TXzudOZwHKhjpbIQZKa2U0hKFN04RsKFJKSSilNDkmVApzbq7CtIZ12223laWU5u7duyta6y4AxzBPFJ8PpAXgASQVU9x5551DN99829J9+/ZGk5OTOmbc8OtVzrnUQRQgCmIZxxycR4hZpKIojrlgisVMpsG2HnAmkwiqDcOkjEXSMJIe2hTob/7mv126467r3rXIoBTZlFbGszY8tLq4dOkS60dPPT0jM+7dDhEAYh5LqaSC1jQIIkEIQQihUkqilNJxHCvP82gKkxCo6elTYsWK5e6VV15Zevnllydmi8W5gMUAnkEHVc4H8nIA70ZDjXfdddfK2HHsPXv2RGl52MmV/SCMhJCSC6YEl0nhHzMuZCMsAhGBCa91QRAJWSqE/9tGPrty27aqFlBIo3QquHaxBkx7ylStWFNatX5978sknZ+I44FLyZgYTJUrBWKxACGFRpOKYawAgBASAZowpSilNmqJCEUIoSW5vMhaJarVKt227yioU8rnnn3/+FIACgEkA42gz2okipfSm9NyWLVuWjIyMFF999ZVqrVblgV8Tc7WaZkIYWYipCsMwFIJLpSQHixnnnIFzBiGYECLpAk/30/Tww3+0esvllw8YRvI4pkHPmxzbhGMb2H71FX2f/8Kfr80+v2A1lkBM2t6s0dfZyYQQIt3XWmf2Yb744ouV11/fq7dv3947NDRkN9hcj8aY1PlArlFKrQSAa6+9dsn27dt7Z09XxfixozIIIpq6cm3OZ1EUqCzErArDMOacM0hQIUEFAPAokDwKZPZmX/j8Fy8bXb+23zQITIPAsQ0YBj1nynumdm2qbcuEbZnYctlo/9f+7pHNKUQASCFmTWsptZZSKaggCKTWWgIAIaTlmQiBSGE++eRTNQDYsWPHcgCmUmo1gOUXAvKaxnFzZGSktGLFivy+fXvDLETOhZSSEca5jKI4ZnFIzqgwVADAOZecc6l4TFKI6Q14FEjTtM1H/uqvNq1cMVg0DaIBILNtSemxnGsh51qg1CCUJidSha4bWdfzL//3W1s9r2BmIcZxDMaYYoypBJJhxHHYAi4LM1VlCnPv3n3h2NiY2nrFldnx92vQpsp2kBaldDMA9PX1YfPmzd0AsP8X+5tBJVVhECRKZHFIOOdcSY5EhVKmfYEAIKUULRA5V11dXfRvvvpXmwcWLiynUGzLBKUGMQ2i25NrU51z7Y4ubhhUp2nZsqWlx5/43jWLFi1xq7Uar9ZqPGaMa0A2k5apClUD3FlQszY3d1rv3LmTrVq5wrr22msHAJgpo3OBHFZKlQBg7dq1A4sWLS4ePnxYZCEyzqXgjHAuZApRJJ0ILUqUUgoppeCcq2xasXK58/dff/SqBb0LvHYoAJpqyybPdVqApcmyTVCDEmpQYpoGMU2DLBxY4D323ce3X7Xt6nJ7ZjljpKFM1QnmfC5+4MCB6huHDvPt27cvAIAGo/XzgjQMY0Nj11y1apW7dOkSe2xsLOwEkXMmUoicSxkEUVOGWYDNTHChLrtsY+6v//p/v6uQz9nJ/c5AAc4OMo5tas+zm7DaU7bcJJTAMAwQStDdXXK+/e1vX/ee97ynZUZHA2DHwJNVZjboAMCRI8fU+LGjcnR0NP1xTMMwRpBx7xaQjbk4AIChoaEexqUxNvaGOhfEMIwhhDAAIIqiOIoilgWY2rXXbi/9xV/85VWe6wAAsmpKoWbhOo4FyzbJuYIOAFBCmynJoQlKKBzHJv/8T/98zZ133NHHGZOcsfbKaIsqU2tXJQAEga8OHDgoe3p67VWrVpXaWbWDLKIxoWnVqlWlwcFB7+TUZFitzfEg8JXgjARBEHPORBCEOlViWoWRUgohOCEEBuepmwvFuVC33HJT+fNf+OK2FkWRMyPBWZjUoCQBaLRAmi8BAKUUlFKYpgFKSWNLQSnB3/7t3159//33D6BVieft+W4POgcPHojCMFDDw8Nu4yNLAOQ6gVzW+NtcvHix19PTax86cgypCmv1upRKmUEQagDIKlEIyYXgBAAYEzyFCAD33nv3goc/9Udb05sYBgUlpOGKyX4KkxqUWKaZqKoB51zJNI0mPEpbh+izf3/xi1/a/rGPfWywA8COZWUnO3VqNpqcnNIbN27syxxeke6YbSAT1EuWlJ1c3j45eTxijNG4MYgfRzEHgCiKWVq5zprWaHmQBx64f+Hv/Pv/kJa7TWgkk0lCCahKtgnAtzZngdIz2khHHykl+PSnP721VCrZf/AHf3Co7StpG/vMMxEitdaG1loQQkwAmJo6qU6enFLLly/P4wy3xUjGdnj2Av3pTrFY1DnXtY8cOcpixjjQCjF7UyGS/nutIVMVai3p7/7uf1z6wAO/MwokAJNyzWi6YzPjJAkUtmU1XfJCrZNK5zsPAL//+/954xe+8IXhC75BxoLAVzOzs7Svr8/NHG4yyypyQfr3wMCAF0QRCwI/afS3QWyUiVpriDiOG1UHQ2ktKSGG+uQnPzl8113vW5KWhaTd7QiFyvTx2pbVAuHNwDyXGYYBKVu99UMf+q2RQqFgfvCDH9yLeZrI7UYIhNYwT4yPx56XO1MuUrqkqfrM55uhvVQqmfW5imSM0TMQIwVos5NLA4kKAeAzn/lv6zpB7KRESpJyzrIsGMbFz1UwDKNjSs81Mt0sNu6559fXPProo5vQIeicq5xkjFEAWLVqVQqzWVdNc2dRSovpQdf18mEYWjFjnHNGo0ajn/OkrJRSNsabW9uzDz300ModO65fkv49H8TUUojnA3K+1Himc27PAE2e6bb3vnfF5z73uXTqobqQahAAhGGgurq6igCglMq3g0Rj4jsAwHYcEscxq9dqUkolOkFk7Gxl3n3PvSvSKky2epO11G0ppS0QzwfiQkHNt5VSttwbAD7wgQ8053BeiMWM8TCM7FwuJ5AUg05j21JGtsz75urMuSxEQkgLRKXO/HCObUi09XFS0jkIOI7dcux8IM63PZd1KisBwLRss8PHz2lSyqxym5no6HMsjs/qkk6VGEWRUiqZTyOEkABAaZKZPa/sPdXpemmBnFo7xHfKdu/++RSners.")
        )
        iconView!!.layoutParams = imgParams
        menuLayout!!.addView(iconView)
        addView(menuLayout)
        setOnClickListener {

            if (needConfirm) {
                showConfirmDialog()
            } else {
                menuListener?.onDismiss()
            }

        }
        // The initial state is docked, so this hides the panels and posts the first snap to the
        // left edge.
        updateStateViews()
    }

    private fun dpToPx(dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel, for example 45 dp at density 2.75 gives 123.75 +
        // 0.5, which becomes 124 px.
        return (dp * density + 0.5f).toInt()
    }

    private fun updateScreenSize() {
        val size = getScreenSize()
        screenWidth = size[0]
        screenHeight = size[1]
    }

    fun refresh() {
        // This is posted so the screen size and width are read after the view is attached and
        // measured. posY is a fraction of screen height, for example 2400 * 0.35 = 840 px from the
        // top.
        post {
            updateScreenSize()
            snapToDockSide()
            y = (screenHeight * posY).toInt().toFloat()
        }
    }


    /**
     * Negative positions are clamped to 0 so the view cannot leave the left edge. There is no
     * upper bound here; right-side limits come from snapToDockSide and the expanded clamp.
     */
    override fun setX(x: Float) {
        var xXX = x
        if (xXX < 0) {
            xXX = 0f
        }
        super.setX(xXX)
    }

    /**
     * Negative positions are clamped to 0 so the view cannot leave the top edge.
     */
    override fun setY(y: Float) {
        var yXXX = y
        if (yXXX < 0) {
            yXXX = 0f
        }
        super.setY(yXXX)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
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
                // Dragging starts only once the finger has moved more than 2 px on both axes. A
                // purely horizontal or vertical move stays below this test, and the lift is then
                // handled as a tap.
                if (Math.abs(diffX) > touchSlop && Math.abs(diffY) > touchSlop) {
                    dockState = STATE_DRAGGING
                    updateStateViews()
                    // This uses raw screen coordinates minus iconSize, so the view's top-left sits
                    // one icon size up and left of the finger. The setX/setY overrides keep the
                    // result from going below 0.
                    setX(x - iconSize)
                    setY(y - iconSize)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {

                // A tap on the docked view expands it and fires performClick. That runs the click
                // listener set in initViews, which either asks for confirmation or calls
                // onDismiss.
                if (STATE_DOCKED == dockState) {
                    dockState = STATE_EXPANDED
                    view.performClick() //展开按钮.
                } else if (STATE_DRAGGING == dockState) {
                    dockState = STATE_DOCKED
                } else if (STATE_EXPANDED == dockState) {
                    dockState = STATE_DOCKED
                }
                // The state is applied before the side is recomputed. A docked state's posted snap
                // therefore runs after line 245 and uses the new dockSide.
                updateStateViews()
                // The side is picked from where the finger is lifted, not from the view's own x.
                // For example, with a 1080 px screen a release at rawX 600 docks right, and one at
                // exactly 540 docks left.
                dockSide = if (x <= screenWidth / 2f) DOCK_LEFT else DOCK_RIGHT
                snapToDockSide()
                // The start point is cleared so the next gesture always begins from its own
                // ACTION_DOWN.
                touchStartY = 0f
                touchStartX = 0f
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                dockState = STATE_DOCKED
                updateStateViews()
                touchStartY = 0f
                touchStartX = 0f
                // Returning false here reports the cancelled gesture as not consumed; the state is
                // still reset to docked first.
                return false
            }
        }

        return false
    }

    fun attachToActivity() {
        // The context must be an Activity, or the cast throws ClassCastException. The view is
        // added on top of the activity's content frame.
        val activity = context as Activity
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        root.addView(this, params)
        refresh()
    }

    private var menuListener: MenuListener? = null

    fun setMenuListener(menuListener: MenuListener?) {
        this.menuListener = menuListener
    }

    interface MenuListener {

        fun onDismiss()
    }
}

/*
 * Base activity for screens built in code instead of layout files. screen() has to run before
 * text() for the colors to be right: it refreshes themed from the wallpaper preference, and text()
 * picks light or dark text from it. screen() returns the scrolling column that callers fill with
 * card(), text() and button() views. onResume and onPause keep ReaderApp.foregroundActivities in
 * step, and onResume also switches lock task mode on or off according to the stored restriction
 * state.
 */
package com.synenex.reader

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import tasks.LockTaskHelper

abstract class BaseScreenActivity : Activity() {
    var themed = false            // 当前壁纸是否暗色

    fun screen(title: String): LinearLayout {
        themed = ReadingPrefs.isDarkWallpaper(this)
        val root = FrameLayout(this)
        val wallpaper: Drawable? = ReadingPrefs.getWallpaperDrawable(this)
        if (wallpaper != null) {
            val zoom = ZoomImageView(this)
            zoom.setImage(wallpaper, false)
            root.addView(zoom, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // With the "none" wallpaper no image is drawn, so a plain dark or light color matching
        // themed fills the root.
        if (ReadingPrefs.getWallpaperId(this) == "none") {
            root.setBackgroundColor(if (themed) Color.rgb(20, 28, 26) else Color.rgb(244, 245, 247))
        }
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(18), dp(20), dp(18), dp(28))
        content.addView(text(title, 28f, true))
        // The column sits inside a ScrollView so long screens scroll. Callers get the column, not
        // the root, so their views land below the title.
        val scrollView = ScrollView(this)
        scrollView.addView(content)
        root.addView(scrollView)
        setContentView(root)
        return content
    }

    fun card(): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val background = GradientDrawable()
        background.cornerRadius = dp(16).toFloat()
        // Builds the ARGB color by hand: alpha 235 of 255 over white makes the card about 92%
        // opaque, so the wallpaper shows through faintly.
        background.setColor((235 shl 24) or (0xFF shl 16) or (0xFF shl 8) or 0xFF)
        layout.background = background
        layout.setPadding(dp(16), dp(8), dp(16), dp(12))
        layout.elevation = dp(2).toFloat()
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dp(12)
        layout.layoutParams = params
        return layout
    }

    fun text(value: String, size: Float = 17f, bold: Boolean = false): TextView {
        val view = TextView(this)
        view.text = value
        view.textSize = size
        val textColor = if (themed) Color.rgb(232, 236, 234) else Color.rgb(25, 32, 47)
        view.setTextColor(textColor)
        view.setLineSpacing(0.0f, 1.25f)
        if (bold) view.setTypeface(view.typeface, Typeface.BOLD)
        view.setPadding(0, dp(8), 0, dp(8))
        return view
    }

    fun button(label: String, action: (View) -> Unit): Button {
        val button = Button(this)
        button.text = label
        button.textSize = 16.0f
        button.setOnClickListener(ClickHandler(action, 0))
        return button
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(18) is 49.5 pixels and becomes 49.
     */
    fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    public override fun onResume() {
        super.onResume()
        ReaderApp.foregroundActivities++
        val taskState = TaskStateStore(this)
        val running = taskState.isRestrictionActive()
        if (running) {
            val dpm = getSystemService(DevicePolicyManager::class.java)
            // Any failure of the owner check counts as false, so lock task is entered only when
            // the check succeeds.
            val isDeviceOwner = runCatching { dpm?.isDeviceOwnerApp(packageName) == true }.getOrDefault(false)
            if (isDeviceOwner) {
                val lockHelper = LockTaskHelper(this, 2)
                lockHelper.enforce()
                // Errors from startLockTask are swallowed. The early return means the stop branch
                // below is never reached while pinning.
                try { startLockTask() } catch (_: Throwable) {}
                return
            }
        }
        // Only a non-running restriction releases the task. If a restriction runs but the app is
        // not device owner, neither call is made.
        if (!running) {
            try { stopLockTask() } catch (_: Throwable) {}
        }
    }

    public override fun onPause() {
        ReaderApp.foregroundActivities--
        if (ReaderApp.foregroundActivities < 0) ReaderApp.foregroundActivities = 0
        super.onPause()
    }
}

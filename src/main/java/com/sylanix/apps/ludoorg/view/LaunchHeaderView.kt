/*
 * Custom header view that paints a background image, a circular player avatar and two centered
 * text lines (title and rank), and reports taps to a listener. onSizeChanged derives every
 * position and the text size from the view size, so draw relies on it having run first. refresh
 * swaps in a player's avatar and texts, reset restores the default avatar and the login prompt,
 * and applyTheme swaps the background and the text colour. Each of these recycles the bitmap it
 * replaces and then invalidates the view to trigger a redraw.
 */
package com.sylanix.apps.ludoorg.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.sylanix.apps.ludoorg.R

class LaunchHeaderView(context: Context, attrSet: AttributeSet) : View(context, attrSet) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Must be assigned before the first touch, because onTouchEvent calls it without a check.
     */
    lateinit var listener: LaunchHeaderViewListener
    private lateinit var bgBitmap: Bitmap
    private lateinit var bgRectSrc: Rect
    private lateinit var bgRectDst: Rect
    private lateinit var playerAvatarBitmap: Bitmap
    private lateinit var playerAvatarRectSrc: Rect
    private lateinit var playerAvatarRectDst: Rect
    private var rankText = "RANK - NA"
    private var titleText = "tap here to login / register"
    private var rankTextX = 0f
    private var rankTextY = 0f
    private var titleTextX = 0f
    private var titleTextY = 0f
    private var sizeW = 0
    private var sizeH = 0

    init {
        paint.color = Color.parseColor(context.getString(R.string.dark_brown_text_color))
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true

        val bmpoptions = BitmapFactory.Options()
        bmpoptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        // Decoded as ARGB_8888 so the alpha channel is kept.
        bgBitmap =  BitmapFactory.decodeResource(resources, R.drawable.bg_header, bmpoptions)
        bgRectSrc = Rect(0, 0, bgBitmap.width - 1, bgBitmap.height - 1)

        playerAvatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar_pad, bmpoptions)
        playerAvatarRectSrc = Rect(0, 0, playerAvatarBitmap.width - 1, playerAvatarBitmap.height - 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeW = w
        sizeH = h
        // Background height follows the width, not the view height: w=1080 gives 0.20833*1080 =
        // 224.99, truncated to a 224 px strip.
        bgRectDst = Rect(0, 0, w, (0.20833f * w).toInt())
        val start: Int = (0.02f * w).toInt()
        val top = (0.1f * h).toInt()
        val border: Int = (0.14f * w).toInt()
        // For w=1080 and h=300: start 21, top 30, border 151, so the avatar square spans (21,30)
        // to (172,181).
        playerAvatarRectDst = Rect(start, top, start + border, top + border)
        // Text size scales with height, so 300 px gives 37.5 px; both lines share this paint.
        paint.textSize = 0.125f * h
        rankTextX = 0.5f * w
        // Baseline of the rank line, 80% down the avatar square: 30 + 151*0.8 = 150.8 in the
        // example above; CENTER alignment centers it across the width.
        rankTextY = top.toFloat() + border.toFloat() * 0.8f
        titleTextX = 0.5f * w
        titleTextY = 0.12f * h
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Drawn back to front: background, avatar, then text on top.
        canvas.drawBitmap(bgBitmap,  bgRectSrc,  bgRectDst, null)
        canvas.drawBitmap(playerAvatarBitmap,  playerAvatarRectSrc,  playerAvatarRectDst, null)
        canvas.drawText(rankText, rankTextX, rankTextY, paint)
        canvas.drawText(titleText, titleTextX, titleTextY, paint)
    }

    fun applyTheme(headerBitmap: Bitmap, textColor: Int) {
        // The old background is recycled, so nothing else may still draw it; the view now holds
        // headerBitmap and recycles it on the next applyTheme.
        bgBitmap.recycle()
        bgBitmap = headerBitmap
        bgRectSrc = Rect(0, 0, bgBitmap.width - 1, bgBitmap.height - 1)
        paint.color = textColor
        this.invalidate();
    }

    fun refresh(bitmap: Bitmap, playerName: String, totalWins: Int, rank: Int) {
        playerAvatarBitmap.recycle()
        // A circular copy replaces the avatar; the bitmap passed in is not recycled here and stays
        // with the caller.
        playerAvatarBitmap = getCroppedBitmap(bitmap)
        playerAvatarRectSrc = Rect(0, 0, playerAvatarBitmap.width - 1, playerAvatarBitmap.height - 1)
        titleText = "$playerName      total wins $totalWins"
        rankText = "RANK " + getRankText(rank)
        this.invalidate();
    }

    fun reset() {
        playerAvatarBitmap.recycle()
        val bmpoptions = BitmapFactory.Options()
        bmpoptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        playerAvatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar_pad, bmpoptions)
        playerAvatarRectSrc = Rect(0, 0, playerAvatarBitmap.width - 1, playerAvatarBitmap.height - 1)
        titleText = "tap here to login / register"
        rankText = "RANK - NA"
        this.invalidate();
    }

    /**
     * Masks the bitmap to a circle: an anti-aliased circle is painted on a transparent canvas of
     * the same size, then the bitmap is drawn with SRC_IN so that only pixels over the circle
     * remain. The radius is half the width, so the width sets the clip on a non-square image.
     */
    private fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val color = -0xbdbdbe
        val paint: Paint = Paint()
        val rect: Rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.setAntiAlias(true)
        canvas.drawARGB(0, 0, 0, 0)
        paint.setColor(color)
        canvas.drawCircle(bitmap.width / 2.0f,
            bitmap.height / 2.0f, bitmap.width / 2.0f, paint)
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    private fun getRankText(rank: Int): String {
        var retRank = "100K+"
        if (rank > 0) {
            // A rank of 0 or below keeps "100K+"; 1 to 9999 print in full; 10000 and above print
            // whole thousands, e.g. 12345 gives floor(12.345) = 12, so "12K+".
            retRank = if (rank >= 10000) {
                java.lang.Math.floor(rank / 1000.0).toInt().toString() + "K+"
            } else {
                rank.toString()
            }
        }
        return retRank
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Uses x and y, which are view-relative coordinates, against the view size. The left
            // 17.78% is the avatar and the area up to 83.33% is the coin. On the right edge, the
            // top half is the avatar and the bottom half is the coin.
            if (event.x < sizeW * 0.1778f) {
                //pressed on avatar view.
                listener.avatarPressed()
            } else if (event.x < sizeW * 0.8333f) {
                listener.coinPressed()
            } else if (event.y < sizeH * 0.5f) {
                listener.avatarPressed()
            } else {
                listener.coinPressed()
            }
        }
        // Returning false leaves the gesture unclaimed, so under Android touch dispatch the view
        // normally receives only ACTION_DOWN and the listener fires once per touch.
        return false
    }
}

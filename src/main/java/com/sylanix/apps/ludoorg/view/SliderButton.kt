/*
 * Toggle switch built from an inflated layout: a LinearLayout track whose gravity places the knob
 * image left (off) or right (on), with a background that shows the state. The constructor reads
 * the drawables and the starting state from styled XML attributes; the child views, the animations
 * and the click handler are set up only in onFinishInflate. A click plays a slide animation, and
 * the state flips only when that animation ends, at which point the track is updated and the
 * listener notified. setSliderEnabled sets the state directly and does not notify the listener.
 */
package com.sylanix.apps.ludoorg.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.sylanix.apps.ludoorg.R

class SliderButton(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var sliderButtonBackground = 0
    private var sliderOffBackground = 0
    private var sliderOnBackground = 0
    private var isSliderEnabled = false
    private lateinit var slider: LinearLayout
    private lateinit var sliderButton: ImageView
    private lateinit var rightToLeft: Animation
    private lateinit var leftToRight: Animation
    private var sliderEventListener: SliderButtonListener? = null
    /**
     * Passed back unchanged in every buttonClicked call.
     */
    var viewIndex = 0

    private inner class SliderAnimation : AnimationListener {
        override fun onAnimationStart(paramAnimation: Animation) {}
        /**
         * The state flips when the animation ends, not at the click, so isSliderEnabled still
         * reads the old value while the knob is moving.
         */
        override fun onAnimationEnd(paramAnimation: Animation) {
            if (isSliderEnabled) {
                slider.gravity = Gravity.LEFT
                slider.setBackgroundResource(sliderOffBackground)
                isSliderEnabled = false
            } else {
                slider.gravity = Gravity.RIGHT
                slider.setBackgroundResource(sliderOnBackground)
                isSliderEnabled = true
            }
            if (sliderEventListener != null) {
                sliderEventListener!!.buttonClicked(this@SliderButton, isSliderEnabled, viewIndex)
            }
        }

        override fun onAnimationRepeat(paramAnimation: Animation) {}
    }

    /**
     * Needs the child views of the inflated layout, so it runs from onFinishInflate; calling
     * setSliderEnabled before then would reach the uninitialised slider.
     */
    private fun init() {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.view_sliderbutton, this, true)

        // assign the variables
        slider = view.findViewById<View>(R.id.inflate_slider_root) as LinearLayout
        sliderButton = view.findViewById<View>(R.id.inflate_slider_button) as ImageView

        // Custom settings
        sliderButton.setBackgroundResource(sliderButtonBackground)

        // animation stuff
        // create the animation only once
        leftToRight = AnimationUtils.loadAnimation(context, R.anim.left_to_right)
        // Each animation gets its own listener instance, but both act on the same outer-class
        // state.
        leftToRight.setAnimationListener(SliderAnimation())
        rightToLeft = AnimationUtils.loadAnimation(context, R.anim.right_to_left)
        rightToLeft.setAnimationListener(SliderAnimation())
        // Only a starting on state is applied here; the off state is left as the layout inflates
        // it.
        if (isSliderEnabled) {
            slider.gravity = Gravity.RIGHT
            slider.setBackgroundResource(sliderOnBackground)
        }
        // The direction follows the current state: on slides right-to-left, off slides
        // left-to-right.
        this.setOnClickListener {
            if (isSliderEnabled) {
                sliderButton.startAnimation(rightToLeft)
            } else {
                sliderButton.startAnimation(leftToRight)
            }
        }
    }

    fun setSliderEnabled(enabled: Boolean) {
        isSliderEnabled = enabled
        if (enabled) {
            slider.gravity = Gravity.RIGHT
            slider.setBackgroundResource(sliderOnBackground)
        } else {
            slider.gravity = Gravity.LEFT
            slider.setBackgroundResource(sliderOffBackground)
        }
    }

    // constructors
    init {
        // Reads attributes by styleable index, each with a default: 0 starting state, 1 knob
        // drawable, 2 off track, 3 on track. This runs before onFinishInflate, so init() sees the
        // final values.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.SliderButton, 0, 0
        )
        try {
            sliderButtonBackground = typedArray.getResourceId(1, R.drawable.slider_button_circle)
            sliderOffBackground = typedArray.getResourceId(2, R.drawable.slider_background_off)
            sliderOnBackground = typedArray.getResourceId(3, R.drawable.slider_background_on)
            isSliderEnabled = typedArray.getBoolean(0, false)
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        init()
    }

    fun setSliderEventListener(listener: SliderButtonListener) {
        sliderEventListener = listener
    }

    fun isSliderEnabled(): Boolean {
        return isSliderEnabled
    }
}

/*
 * Shows or hides one view with a slide whose direction depends on whether the view sits at the top
 * or bottom. A private state tracks any animation in flight. A request matching it returns at
 * once, an opposite one cancels it and jumps to the target visibility, and otherwise a new
 * animation starts. Listeners update state and visibility, then run the caller's callback.
 */
package com.daltaria.pdfo.base

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.daltaria.pdfo.R

class SlideAnimationController(
    private val view: View,
    private val position: ItemPosition
) {

    private var animationState = AnimationState.NOTHING

    fun startAnimation(isVisible: Boolean, onAnimationEnd: (() -> Unit)? = null) {
        // When the same direction is already animating, the callback fires now rather than when
        // that animation ends.
        if (animationState == AnimationState.fromVisibility(isVisible)) {
            onAnimationEnd?.invoke()
            return
        }
        // When idle and already at the target visibility, there is nothing to animate. An
        // INVISIBLE view counts as hidden here.
        if (animationState == AnimationState.NOTHING && isVisible == (view.visibility == View.VISIBLE)) {
            onAnimationEnd?.invoke()
            return
        }
        // When the opposite direction is in flight, the running animation is cleared and the
        // target visibility is set at once, without a reverse slide.
        if (animationState == AnimationState.fromVisibility(!isVisible)) {
            view.run {
                clearAnimation()
                visibility = if (isVisible) View.VISIBLE else View.GONE
            }
            onAnimationEnd?.invoke()
            return
        }
        val animation = if (isVisible) {
            createAnimation(position.showingAnimRes, ShowingAnimationListener(onAnimationEnd))
        } else {
            createAnimation(position.hidingAnimRes, HidingAnimationListener(onAnimationEnd))
        }
        view.startAnimation(animation)
    }

    private fun createAnimation(animationRes: Int, listener: Animation.AnimationListener): Animation {
        return AnimationUtils.loadAnimation(view.context, animationRes).also {
            it.setAnimationListener(listener)
        }
    }

    private inner class ShowingAnimationListener(private val onAnimationEnd: (() -> Unit)?) : DefaultAnimationListener() {
        override fun onAnimationStart(animation: Animation) {
            animationState = AnimationState.SHOWING
            // The view must be visible at the start for the slide-in to be seen. Hiding instead
            // waits until the end to set GONE.
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animation) {
            animationState = AnimationState.NOTHING
            onAnimationEnd?.invoke()
        }
    }

    private inner class HidingAnimationListener(private val onAnimationEnd: (() -> Unit)?) : DefaultAnimationListener() {
        override fun onAnimationStart(animation: Animation) {
            animationState = AnimationState.HIDING
        }

        override fun onAnimationEnd(animation: Animation) {
            animationState = AnimationState.NOTHING
            view.visibility = View.GONE
            onAnimationEnd?.invoke()
        }
    }

    private enum class AnimationState {
        NOTHING, SHOWING, HIDING;

        companion object {
            /**
             * Maps a requested visibility to the state animating toward it. For example, true
             * gives SHOWING.
             */
            fun fromVisibility(isVisible: Boolean): AnimationState = if (isVisible) SHOWING else HIDING
        }
    }

    enum class ItemPosition(val showingAnimRes: Int, val hidingAnimRes: Int) {
        TOP(R.anim.fast_slide_in_down, R.anim.fast_slide_out_up),
        BOTTOM(R.anim.fast_slide_in_up, R.anim.fast_slide_out_down)
    }

    /**
     * This no-op base lets listeners override only the callbacks they need.
     */
    open class DefaultAnimationListener : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) = Unit
        override fun onAnimationEnd(animation: Animation) = Unit
        override fun onAnimationStart(animation: Animation) = Unit
    }
}

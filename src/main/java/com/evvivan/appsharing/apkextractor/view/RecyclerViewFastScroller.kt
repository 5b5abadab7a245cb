/*
 * Links a draggable handle to a RecyclerView in both directions. A touch on this layout turns its
 * y position into an adapter position and scrolls the list there. When the list scrolls by other
 * means, the scroll listener moves the handle to match. Call setupViews first to inflate the
 * handle and bubble; without it, touches are not consumed. Call setRecyclerView to attach a list;
 * without it, touches are taken but nothing scrolls. The handle's selected state is the shared
 * flag between the two paths: it stops the listener from moving the handle while a finger drags
 * it.
 */
package com.evvivan.appsharing.apkextractor.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * A handle beside a RecyclerView: dragging it scrolls the list to the matching position, while a
 * bubble shows the adapter's text for that position. The handle follows the list as it scrolls.
 */
class RecyclerViewFastScroller(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** Implemented by the list's adapter: the text that the bubble shows for a position. */
    interface BubbleTextProvider {
        fun getBubbleText(position: Int): String
    }

    /**
     * The list being driven. It stays null until setRecyclerView, and scrollListTo does nothing
     * while it is null.
     */
    private var recyclerView: RecyclerView? = null
    private var bubble: TextView? = null
    private var handle: View? = null

    /**
     * Turns the list's scroll offset into a handle y by scaling offset / (range − extent) to this
     * view's height. For example, a scroll range of 3000, an extent of 1000, an offset of 500 and
     * a height of 800 give 800 × 500 / 2000 = 200.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
            // The == false test also skips the update when there is no handle. A range of 0 means
            // the whole list fits, and it also avoids dividing by zero.
            if (handle?.isSelected == false && range > 0) {
                setHandlePosition(height * recyclerView.computeVerticalScrollOffset().toFloat() / range)
            }
        }
    }

    /**
     * Removes the listener from any earlier list before adding it to the new one, so only the
     * latest list moves the handle.
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun setupViews(layoutId: Int, bubbleId: Int, handleId: Int) {
        LayoutInflater.from(context).inflate(layoutId, this, true)
        bubble = findViewById(bubbleId)
        handle = findViewById(handleId)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handle = handle ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Touches left of the handle fall through to the list underneath.
                if (event.x < handle.x) return false
                // The selected flag marks a drag in progress until ACTION_UP or ACTION_CANCEL
                // clears it.
                handle.isSelected = true
                scrollListTo(event.y)
            }
            MotionEvent.ACTION_MOVE -> scrollListTo(event.y)
            // Ending the drag hides the bubble but leaves the handle where the finger lifted.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handle.isSelected = false
                bubble?.visibility = INVISIBLE
            }
            else -> return false
        }
        return true
    }

    private fun scrollListTo(y: Float) {
        val adapter = recyclerView?.adapter ?: return
        // With no items or no measured height there is no position to map to, and y / height would
        // be undefined.
        if (adapter.itemCount == 0 || height == 0) return
        // The fraction of this view's height picks the position, clamped to the list's ends. For
        // example, y 400 in a height of 800 with 31 items gives 0.5 × 30 = 15. A y of −20 or 900
        // gives 0 or 30.
        val position = ((y / height).coerceIn(0f, 1f) * (adapter.itemCount - 1)).roundToInt()
        (recyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        // The handle follows the finger's y directly, not the rounded position, so the drag stays
        // smooth.
        setHandlePosition(y)
        // The bubble appears only for adapters that implement BubbleTextProvider; for any other
        // adapter it stays hidden.
        if (adapter is BubbleTextProvider) {
            bubble?.text = adapter.getBubbleText(position)
            bubble?.visibility = VISIBLE
        }
    }

    private fun setHandlePosition(y: Float) {
        val handle = handle ?: return
        // Centres the handle on y, then clamps it so the whole handle stays inside this view.
        // coerceAtLeast keeps the upper bound at 0 when the handle is taller than the view. For
        // example, height 800, a handle of 40 and y 790 give 770, which is clamped to 760.
        handle.y = (y - handle.height / 2f).coerceIn(0f, (height - handle.height).toFloat().coerceAtLeast(0f))
        // The bubble's top is kept level with the handle's top.
        bubble?.y = handle.y
    }
}

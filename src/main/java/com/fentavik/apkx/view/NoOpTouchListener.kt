/*
 * Item touch listener whose onTouchEvent is empty.
 */
package com.fentavik.apkx.view

import androidx.recyclerview.widget.RecyclerView

import android.view.MotionEvent

class NoOpTouchListener : RecyclerView.SimpleOnItemTouchListener() {
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
}

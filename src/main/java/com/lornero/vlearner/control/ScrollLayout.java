/*
 * Lays its children side by side, each one view-width wide, and shows one of them by scrolling.
 * onInterceptTouchEvent takes a gesture away from the children only once it turns into a
 * horizontal drag. onTouchEvent then moves the content with the finger and picks a target page on
 * release. SnapToScreen clamps that page, starts the Scroller and tells the listener, and
 * computeScroll advances the animation frame by frame. curScreen is the page number shared by
 * layout, snapping and the listener.
 */
package com.lornero.vlearner.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is a page as wide as this view. A swipe moves one page and the
 * listener hears the new page number.
 */
public class ScrollLayout extends ViewGroup {
	//-----------------变量-----------------
	private static final int SNAP_VELOCITY = 600;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int curScreen = 0;
	private float lastMotionX;
	private int touchSlop;
	private boolean dragging;
	private OnViewChangeListener viewChangeListener;
	
	//-----------------事件-----------------
	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		viewChangeListener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets this view's own measure specs, so every page can be as large as the
			// pager.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 页面从左到右排列
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i*width to (i+1)*width, so with a width of 480, page 2 starts at 960.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// After a layout the current page is re-applied only when no snap is running, so a resize
		// does not cut an animation short.
		if (scroller.isFinished()) {
			scrollTo(curScreen * width, 0);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 横向移动超过touchSlop后由本控件处理，页面上的按钮仍能点击
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastMotionX = ev.getX();
			// A touch that lands while the pages are still sliding is taken at once, so the user
			// can catch the animation.
			dragging = !scroller.isFinished();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - lastMotionX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: moving left by 20 px raises scrollX by 20.
			scrollBy((int) (lastMotionX - x), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 快速滑动翻一页，否则停在过半的那一页
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which brings in the previous page.
			if (velocity > SNAP_VELOCITY) {
				SnapToScreen(curScreen - 1);
			} else if (velocity < -SNAP_VELOCITY) {
				SnapToScreen(curScreen + 1);
			} else {
				// Rounds to the nearest page. With a width of 480 and scrollX 700, (700+240)/480
				// gives page 1.
				SnapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
	
	private void SnapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = screen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels, so a 480 px snap takes 480 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The listener hears only real page changes, not a snap back to the same page.
		if (screen != curScreen) {
			curScreen = screen;
			if (viewChangeListener != null) {
				viewChangeListener.OnViewChange(curScreen);
			}
		}
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Frames keep being requested until the Scroller reports that it has finished.
			postInvalidate();
		}
	}
}

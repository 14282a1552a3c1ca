/*
 * The constructor puts the clear icon in the right compound-drawable slot, and onTouchEvent treats
 * a finger lift over that icon as a clear tap. The view does not erase its own text; the
 * OnClearListener decides what clearing does.
 */
package com.dormedex.situo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * The action bar's search box: an AutoCompleteTextView with a clear control at its right end. A
 * tap on the control calls the OnClearListener.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	public interface OnClearListener {
		void onClear();
	}

	private OnClearListener onClearListener;
	private Drawable imgClearButton;

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imgClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// Only the right slot is filled, at the icon's intrinsic size, which is the width
		// onTouchEvent's hit test uses.
		setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
	}

	public void setOnClearListener(OnClearListener clearListener) {
		this.onClearListener = clearListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: width 400, right padding 10 and a 32-pixel icon make any lift at x above 358 a
		// clear tap.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
			if (onClearListener != null) {
				onClearListener.onClear();
			}
			// The lift is consumed even with no listener set, so a tap on the icon is not handled
			// as a touch on the text.
			return true;
		}
		return super.onTouchEvent(event);
	}

}

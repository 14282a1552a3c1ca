package com.dormedex.situo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round countdown of the panic and GPS dialogs: a ring that fills one step each second of the
 * 10-second countdown, with the seconds left in its middle.
 */
public class ProgressWheel extends View {

	private static final int STEPS = 10;
	private static final float BAR_WIDTH = 12;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int steps = 0;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(BAR_WIDTH);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(BAR_WIDTH);
		barPaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(40);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Fills one more step of the ring, up to the whole ring.
	 */
	public void incrementProgress() {
		steps = Math.min(STEPS, steps + 1);
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bounds.set(BAR_WIDTH, BAR_WIDTH, getWidth() - BAR_WIDTH, getHeight() - BAR_WIDTH);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		canvas.drawArc(bounds, -90, 360f * steps / STEPS, false, barPaint);
		canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}

}

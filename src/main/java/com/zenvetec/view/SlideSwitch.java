package com.zenvetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch: green with the knob on the right when on, grey with it on the left when off.
 * A tap flips it and tells the listener; setState only shows a state.
 */
public class SlideSwitch extends View {

	public interface OnStateChangedListener {
		void onStateChanged(boolean state);
	}

	private boolean state = false;
	private OnStateChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(boolean state) {
		this.state = state;
		invalidate();
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setState(!state);
			if (listener != null)
				listener.onStateChanged(state);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		paint.setColor(state ? Color.rgb(0x2e, 0xa0, 0x44) : Color.rgb(0xb0, 0xb0, 0xb0));
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(state ? w - h / 2 : h / 2, h / 2, h / 2 - 3, paint);
	}
}

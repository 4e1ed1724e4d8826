package com.zenvetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 pattern pad. The finger takes each point it passes over once, with lines drawn between
 * them; when it lifts, the listener gets the points' indexes (0 to 8) in order and the pad clears.
 */
public class LocusPassView extends View {

	public interface OnCompleteListener {
		void onComplete(String psw);
	}

	private OnCompleteListener listener;
	private final List<Integer> chosen = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(6);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	// centre of point i: the pad is split in thirds each way
	private float pointX(int i) {
		return getWidth() * (i % 3 * 2 + 1) / 6f;
	}

	private float pointY(int i) {
		return getHeight() * (i / 3 * 2 + 1) / 6f;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 10f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				if (!chosen.contains(i)
						&& Math.hypot(event.getX() - pointX(i), event.getY() - pointY(i)) <= radius())
					chosen.add(i);
			}
			break;
		case MotionEvent.ACTION_UP:
			StringBuilder psw = new StringBuilder();
			for (int i : chosen)
				psw.append(i);
			chosen.clear();
			if (psw.length() > 0 && listener != null)
				listener.onComplete(psw.toString());
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < 9; i++) {
			paint.setColor(chosen.contains(i) ? Color.rgb(0x21, 0x96, 0xf3) : Color.GRAY);
			canvas.drawCircle(pointX(i), pointY(i), radius(), paint);
		}
		paint.setColor(Color.rgb(0x21, 0x96, 0xf3));
		for (int k = 1; k < chosen.size(); k++) {
			int a = chosen.get(k - 1), b = chosen.get(k);
			canvas.drawLine(pointX(a), pointY(a), pointX(b), pointY(b), paint);
		}
	}
}

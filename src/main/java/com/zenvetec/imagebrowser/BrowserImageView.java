/*
 * Scales a bitmap to fit its view by building an image matrix from the view's size and the bitmap
 * size that callers pass in.
 */
package com.zenvetec.imagebrowser;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * An ImageView that, given its bitmap's size, fits the whole picture in the view, centred.
 */
public class BrowserImageView extends ImageView {

	public class BitmapSize {
		int width;
		int height;

		public BitmapSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Null until setBitmapSize is called; until then fit does nothing.
	 */
	private BitmapSize bitmapSize;

	public BrowserImageView(Context context) {
		super(context);
	}

	public void setBitmapSize(BitmapSize bitmapSize) {
		this.bitmapSize = bitmapSize;
		fit();
	}

	/**
	 * Before layout the view's size is zero, so the fit is worked out again once the real size is
	 * known.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		if (bitmapSize == null || bitmapSize.width == 0 || bitmapSize.height == 0)
			return;
		// Example: a 1080 x 1920 view and a 540 x 480 bitmap give min(2, 4) = 2, so the picture is
		// 1080 x 960 and is moved down by (1920 - 960) / 2 = 480.
		float scale = Math.min((float) getWidth() / bitmapSize.width,
				(float) getHeight() / bitmapSize.height);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmapSize.width * scale) / 2,
				(getHeight() - bitmapSize.height * scale) / 2);
		setImageMatrix(matrix);
	}
}

package com.obnefen.etkamobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * A zoomable image view that can swap its bitmap and keep the current zoom and position.
 */
public class RetainingPhotoView extends PhotoView {
	
	public RetainingPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean hasImage() {
		return Utils.hasImage(this);
	}
	
	/**
	 * Set a bitmap without resetting the zoom. setImageBitmap resets it.
	 */
	public void setImageBitmapNoZoom(Bitmap bitmap) {
		// The display matrix is base * zoom. A placeholder (shrunk by Utils.setImageOrPlaceholder)
		// has no zoom worth keeping.
		Matrix zoom = hasImage() && getScaleX() == 1f ? getDisplayMatrix() : null;
		setScaleX(1f);
		setScaleY(1f);
		setImageBitmap(bitmap);
		if (zoom != null) {
			// The new image starts unzoomed, so its display matrix is its base matrix.
			Matrix base = getDisplayMatrix();
			if (base.invert(base)) {
				zoom.preConcat(base);
				setDisplayMatrix(zoom);
			}
		}
	}
}

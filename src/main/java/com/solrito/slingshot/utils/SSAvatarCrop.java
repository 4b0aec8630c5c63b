/*
 * Draws the drawable into one bitmap and an anti-aliased filled oval into another of the same
 * size, then combines them so that only the part inside the oval is kept.
 */
package com.solrito.slingshot.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Crops avatars to the ellipse that fits their bounds.
 */
public class SSAvatarCrop {

	public static Bitmap ellipseCropDrawable(Drawable drawable) {
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
		// so the size is raised to at least 1 by 1.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawOval(new RectF(0, 0, width, height), paint);
		Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// This changes the bounds of the drawable that was passed in, which the caller keeps
		// afterwards.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(source));
		// SRC_IN keeps source pixels only where the oval has already been drawn, so the corners
		// outside the ellipse stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return output;
	}
}

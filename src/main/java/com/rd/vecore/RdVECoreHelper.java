/*
 * Bridges a native routine that warps a rectangle of a bitmap onto a four-point shape, and
 * overlays one bitmap on another with Canvas. imageTransform wraps the returned pixels in a new
 * ARGB_8888 bitmap and reports its bounds.
 */
package com.rd.vecore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class RdVECoreHelper {

	private static RdVECoreHelper instance;
	private byte[] pixelBuffer;
	private Rect transformRect = new Rect();

	static {
		// Runs on first use of the class; a missing library makes class initialization fail.
		System.loadLibrary("RdVECoreHelper");
	}

	public static RdVECoreHelper getInstance() {
		// Creates and stores a new instance on every call.
		instance = new RdVECoreHelper();
		return instance;
	}

	public Bitmap imageTransform(Bitmap src, Rect srcRect, Point p0,
			Point p1, Point p2, Point p3, Rect outDstRect) {
		float[] dstCoord = new float[4]; 
		// The points fill the native slots named lt, rt, rb and lb in that order; dstCoord comes
		// back as left, top, right and bottom.
		pixelBuffer = apiImageTransform(src,
				srcRect.left * 1.0f, srcRect.top * 1.0f, srcRect.right * 1.0f,
				srcRect.bottom * 1.0f, p0.x * 1.0f, p0.y * 1.0f, p1.x * 1.0f,
				p1.y * 1.0f, p2.x * 1.0f, p2.y * 1.0f, p3.x * 1.0f, p3.y * 1.0f,
				dstCoord);
		// The bounds are inclusive, hence the +1: 10 to 109 gives 100 pixels.
		int dstWidth = (int) (dstCoord[2] - dstCoord[0] + 1), 
			dstHeight = (int) (dstCoord[3] - dstCoord[1] + 1);

		transformRect.left = (int) dstCoord[0];
		transformRect.top = (int) dstCoord[1];
		transformRect.right = (int) dstCoord[2] + 1;
		transformRect.bottom = (int) dstCoord[3] + 1;
		
		outDstRect.left = transformRect.left;
		outDstRect.top = transformRect.top;
		outDstRect.right = transformRect.right;
		outDstRect.bottom = transformRect.bottom;
		
		Bitmap dstBitmap = Bitmap.createBitmap(dstWidth,
				dstHeight, Bitmap.Config.ARGB_8888);
		// The buffer needs at least width*height*4 bytes, or copyPixelsFromBuffer throws.
		dstBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuffer));

		return dstBitmap;
	}

	public static Bitmap mergeBitmap(Bitmap background, Bitmap dynamic,
			Rect dynamicRect) {
		// Null or recycled input returns null instead of throwing.
		if (background == null || background.isRecycled()
				|| dynamic == null || dynamic.isRecycled()) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(background.getWidth(),
				background.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The background fills the result at its own size; the overlay is scaled into dynamicRect.
		canvas.drawBitmap(background, null, new Rect(0, 0,
				background.getWidth(), background.getHeight()), null);
		canvas.drawBitmap(dynamic, null, dynamicRect, null);
		return bitmap;
	}

	private static native byte[] apiImageTransform(Bitmap src, float l, float t,
			float r, float b, float lt_x, float lt_y, float rt_x, float rt_y,
			float rb_x, float rb_y, float lb_x, float lb_y, float[] dstCoord);
}

/*
 * Draws a microphone image scaled to the view height and centred across the width, then draws a
 * second image over it, clipped to the bottom share of the height given by a percentage, so the
 * overlay fills upward as the value grows. setPercent stores the value and requests a redraw. The
 * first onDraw decodes both bitmaps and computes the rectangles from that draw's size, and later
 * draws reuse them.
 */
package com.caltaro.santavoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgress extends View{

	/**
	 * Not clamped: above 100 the clip top goes above the image, so all of it shows; below 0 the
	 * clip is empty.
	 */
	int percent;
	Bitmap idleBitmap;
	Bitmap activeBitmap;
	Rect destRect,sourceRect;
	
	public CustomProgress(Context context) {
		super(context);
	}
	
	public CustomProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPercent(int percent){
		this.percent = percent;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		if (idleBitmap==null) {
			idleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.microphone);
			activeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.microphone_use);
			
			int microphoneScaledWidth = scaledWidth(h, idleBitmap);
			
			destRect = new Rect((getMeasuredWidth()-microphoneScaledWidth)/2, 0, 
					(getMeasuredWidth()-microphoneScaledWidth)/2+microphoneScaledWidth, h);
			sourceRect = new Rect(0,0, idleBitmap.getWidth(), idleBitmap.getHeight());
		}
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(idleBitmap, null, destRect, null);

		int clipHeight = destRect.height();
		// With a destination 200 pixels high and percent 25, newTop is 200 - 50 = 150, so only the
		// bottom 50 rows show the active image.
		int newTop = clipHeight - clipHeight*percent/100;
		canvas.clipRect(0, newTop, w, clipHeight);
		
		canvas.drawBitmap(activeBitmap, sourceRect, destRect, null);
	}
	
	/**
	 * Keeps the aspect ratio: a 100x200 bitmap scaled to height 400 gets width 200.
	 */
	private int scaledWidth(int newHeight, Bitmap b){
		float ratio = (float)b.getWidth()/b.getHeight();
		return (int)(newHeight*ratio);
	}
	
	
}

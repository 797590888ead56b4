/*
 * SurfaceView that sizes itself to the aspect ratio of the incoming media and sends touches back
 * to the source as input events. onMeasure fits media_width by media_height into the layout bounds
 * and, once size_init is true, records the resulting view size. onTouchEvent scales each touch
 * point from that view size to media coordinates, and JavaUibcSend packs it into a byte packet for
 * the native JniUibcSend.
 */
package com.galvimex.wfdsinkemu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class WfdsinkemuSurfaceView extends SurfaceView {
	/**
	 * The media size starts at 320x240; this ratio drives both measuring and touch scaling.
	 */
	public int media_width = 320;
	public int media_height = 240;

	/**
	 * Until size_init is true, view_width and view_height stay 0, so onTouchEvent drops every
	 * touch.
	 */
	public boolean size_init = false;

	public int view_height = 0;
	public int view_width = 0;
	
	public int uibc_enable = 0;
	
	Context ctx;
	
	public WfdsinkemuSurfaceView(Context context) {
		super(context);
	    ctx = context;
	}
	
	public WfdsinkemuSurfaceView(Context context, AttributeSet attrs){
		super(context,attrs);
	    ctx = context;
	}
	public WfdsinkemuSurfaceView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    ctx = context;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int width = 0;
	    int height = 0;
	    final int wmode = MeasureSpec.getMode(widthMeasureSpec);
	    final int hmode = MeasureSpec.getMode(heightMeasureSpec);
	    final int wsize = MeasureSpec.getSize(widthMeasureSpec);
	    final int hsize = MeasureSpec.getSize(heightMeasureSpec);

	    Log.e("SlowSurface", "onMeasure called with "+media_width+"x"+media_height );

	    // With a width bound and an exact height, the width follows the media ratio and is capped
	    // by the bound: exact height 720 with 1280x720 media gives min(1280, wsize). Otherwise
	    // AT_MOST falls through and takes the full bound.
	    switch (wmode) {
	        case MeasureSpec.AT_MOST:
	            if (hmode == MeasureSpec.EXACTLY) {
	                width = Math.min(hsize * media_width / media_height, wsize);
	                break;
	            } //fall here
	        case MeasureSpec.EXACTLY:
	            width = wsize;
	            break;
	        case MeasureSpec.UNSPECIFIED:
	            width = media_width;
	    }
	    switch (hmode) {
	        case MeasureSpec.AT_MOST:
	            if (wmode == MeasureSpec.EXACTLY) {
	                height = Math.min(wsize * media_height / media_width, hsize);
	                break;
	            } //fall here
	        case MeasureSpec.EXACTLY:
	            height = hsize;
	            break;
	        case MeasureSpec.UNSPECIFIED:
	            height = media_height;
	    }

	    // When both sides are only bounded, the side that makes the other fit is kept. For
	    // example, bounds of 1080x1920 with 1280x720 media give correct_height 1080*720/1280 =
	    // 607, which is less than 1920, so the result is 1080x607.
	    if (hmode == MeasureSpec.AT_MOST && wmode == MeasureSpec.AT_MOST) {
	        //both sides are only bounded: shrink one of them to keep the media aspect ratio

	        final int correct_height = width * media_height / media_width; //'fix' height to satisfy the ratio
	        final int correct_width = height * media_width / media_height; //'fix' width to satisfy the ratio
	        if (correct_height < height) {
	            height = correct_height;
	        } else {
	            width = correct_width;
	        }

	    }
	    width = Math.max(getSuggestedMinimumWidth(), width);
	    height = Math.max(getSuggestedMinimumHeight(), height);
	    
	    if (size_init == true){
		    view_width = width;
		    view_height = height;
	    }
	    
	    setMeasuredDimension(width, height);
	}
	
	public native int JniUibcSend(byte[] buffer, int length);
	public native int JniUibcOpen(String ip, int port);
	public native void JniUibcClose();
	
	/**
	 * Packs 14 bytes, with event_type at index 4, x big-endian at indices 9–10 and y at 11–12.
	 * Only the low 16 bits of each coordinate are sent, so x = 1000 becomes 0x03, 0xE8.
	 */
	public void JavaUibcSend(int event_type, int x, int y){
		byte msb_x = (byte) ((x&0xff00)>>8);
		byte msb_y = (byte) ((y&0xff00)>>8);
		byte[] buff_mouse_move = new byte[]
				{0,0,0,0x0e,(byte)event_type,0,6,1,0,msb_x,(byte)(x&0xff),msb_y,(byte)(y&0xff), 0};
		JniUibcSend(buff_mouse_move,buff_mouse_move.length);		
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float evX = event.getX();
		float evY = event.getY();
		int x, y;
		
		// Returns true even when a touch is dropped, so the view always consumes the event.
		if ((view_width <= 0)||(view_height <= 0)) return true;
		if (uibc_enable != 1) return true;
		
		// Converts view pixels to media pixels: with view width 640 and media width 1280, a touch
		// at 100 becomes 200.
		x = (int)(evX*((float)media_width/view_width));
		y = (int)(evY*((float)media_height/view_height));
		
		// Down, up and move are sent as event types 0, 1 and 2; all other actions send nothing.
		switch (event.getAction()) {
	
			case MotionEvent.ACTION_DOWN:{
				JavaUibcSend(0,x,y);
				break;
			}
	
			case MotionEvent.ACTION_UP:{
				JavaUibcSend(1,x,y);
				break;
			}
	
			case MotionEvent.ACTION_MOVE:{
				JavaUibcSend(2,x,y);
				break;
			}
	
			default:{
				break;
			}
	    }
		return true;
	}
	public void setuibcEnable(int uibc_enable) {
		this.uibc_enable = uibc_enable;
	}
}

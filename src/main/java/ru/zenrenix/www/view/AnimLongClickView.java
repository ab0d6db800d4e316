/*
 * Draws a growing filled pie sector around a touch point to show long-press progress, then fires
 * the owner's long click. start records the point and the owner and posts a message. While
 * isWorking is true, the handler stamps the start time on its first tick, reposts itself every 50
 * ms and invalidates the view. After 400 ms, onDraw cancels the loop and calls doLongClick on the
 * owner if it is an ImgButton or a SimpleButton. cancel stops the loop and clears the drawing.
 */
package ru.zenrenix.www.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class AnimLongClickView extends View {

	private static final long ANIM_LENGTH = 400L;
	private static final int OUTER_R = 80;
	
	private int radius;
	private int dx;
	private int dy;
	private Paint paint;
	private boolean inited = false;
	private boolean isAnim = false;
	private boolean isWorking = false;
	private long startAnimTime;
	private View owner;
	private float fx;
	private float fy;
	
	public AnimLongClickView(Context context) {
		super(context);
		radius = OUTER_R;
	}
	
	public AnimLongClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = OUTER_R;
	}

	public AnimLongClickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		radius = OUTER_R;
	}

	private Handler animHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!isWorking)
				return;
			
			if (!isAnim){
				startAnimTime = SystemClock.uptimeMillis();
				isAnim = true;
			}
			
			// Reposting keeps the loop alive. It stops at the first message that finds isWorking
			// false.
			sendEmptyMessageDelayed(0, 50);
			invalidate();
		}
	};
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isAnim){
			long curTime = SystemClock.uptimeMillis();
			if (curTime > startAnimTime + ANIM_LENGTH){
				// Cancels before the long click so that the loop and the drawing stop first.
				cancel();
				if (owner instanceof ImgButton)
					((ImgButton)owner).doLongClick();
				else if (owner instanceof SimpleButton)
					((SimpleButton)owner).doLongClick();
			}else{
				if (!inited)
					init();

				// For example, 200 ms elapsed gives 200 * 360 / 400 + 30 = 210 degrees. The extra
				// 30 makes a sector visible at once, and the sweep starts from the top at -90.
				int angle = (int) ((curTime - startAnimTime) * 360D / ANIM_LENGTH) + 30;
				// The touch point is shifted by the view's window position, so start needs
				// coordinates in that same window frame.
				RectF oval = new RectF(fx - dx - radius, fy - dy - radius, fx - dx
						+ radius, fy - dy + radius);
				canvas.drawArc(oval, -90.0f, angle, true, paint);	
			}	
		}
	}
	
	
	
	private void init() {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		dx = loc[0];
		dy = loc[1];
		paint = new Paint();
		paint.setColor(0xA0009933);
		paint.setAntiAlias(true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The density is cast to int before multiplying, so a density of 1.5 gives 1 * 80 = 80 px.
		radius = (int) metrics.density * OUTER_R;
	}

	public void start(float ax, float ay,View v) {
		isWorking = true;
		animHandler.sendEmptyMessage(0);
		fx = ax;
		fy = ay;
		
		owner = v;
	}

	public void cancel() {
		isWorking = false;
		isAnim = false;
		invalidate();
	}
}

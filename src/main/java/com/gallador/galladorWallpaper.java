/*
 * Runs a live wallpaper that loops one of two decoded video clips, plays a matching audio track,
 * and overlays a fading day/hour/minute countdown. The service owns two looping MediaPlayers, and
 * each PenguinEngine pauses and starts them as the shown clip, its visibility or the "audioEnable"
 * preference changes. Each engine drives a self-rescheduling draw loop on its Handler: drawFrame
 * picks a clip, draws its next frame rotated onto the surface, then posts itself again to keep the
 * clip's frame rate. A touch in the central area resets the action clip's played count, which
 * switches display and audio from the rest clip to the action clip.
 */
package com.gallador;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import h264.com.VView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;

public class galladorWallpaper extends WallpaperService {

	/**
	 * Owned by the service and shared by every engine; engines only pause or start them, and only
	 * the service's onDestroy releases them.
	 */
	private MediaPlayer mMediaPlayerRest=null;
    private MediaPlayer mMediaPlayerAction=null;

    public static final String SHARED_PREFS_NAME="penguins_settings";

    /**
     * Mirror of the "audioEnable" preference, rewritten by onCreate, the prepared listener and
     * each engine's preference listener; drawFrame reads it every frame.
     */
    boolean bEnableAudio=true;
    int     resourceId=0;
	@Override
	public void onCreate() {
		super.onCreate();

        if(mMediaPlayerRest==null){
            bEnableAudio=getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("audioEnable", true);
            mMediaPlayerRest=MediaPlayer.create(this, R.raw.audio_rest);
            mMediaPlayerRest.setOnCompletionListener(mCompletionListener);
            mMediaPlayerRest.setOnPreparedListener(mPreparedListener);
            // The rest track starts here even when audio is disabled; drawFrame pauses it on its
            // first pass if bEnableAudio is false.
            mMediaPlayerRest.start();

            mMediaPlayerAction=MediaPlayer.create(this,R.raw.audio_action);
            mMediaPlayerAction.setOnCompletionListener(mCompletionListener);
            mMediaPlayerAction.setOnPreparedListener(mPreparedListener);
            mMediaPlayerAction.start();
            // The action track is started and then paused, so later start() calls in drawFrame
            // resume an already running player.
            mMediaPlayerAction.pause();
        }
        else {
            if(bEnableAudio&&!mMediaPlayerRest.isPlaying()){
                mMediaPlayerRest.start();
            }
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMediaPlayerRest.release();
		mMediaPlayerAction.release();
	}

	@Override
	public Engine onCreateEngine() {
		System.out.println("Create engine");
		return new PenguinEngine();
	}

    /**
     * On each prepared player, rereads the preference and, if audio is on, makes sure the rest
     * track (not the player passed in) is playing.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if(mediaPlayer!=null){
                bEnableAudio=getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getBoolean("audioEnable", true);
                if(bEnableAudio){
                    if(!mMediaPlayerRest.isPlaying()){
                        mMediaPlayerRest.start();
                    }
                    System.out.println("starting...\n");
                }
            }
        }
    };

    /**
     * Restarts whichever player finished, so both tracks loop for as long as the service lives.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener=new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(mediaPlayer!=null){
                mediaPlayer.start();
            }
        }
    };

	class PenguinEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private final Handler mHandler = new Handler();

        private final Paint   mPaint   = new Paint();
		private boolean mVisible;

		int bmpWidth=0;
		int bmpHeight=0;
		/**
		 * The action clip's played count selects which clip drawFrame shows: nonzero shows
		 * restClip, zero shows actionClip.
		 */
		VView restClip=new VView();
		VView actionClip=new VView();

		// Advances the current clip by one frame and redraws the screen.
		private final Runnable mDrawPenguin = new Runnable() {
			public void run() {
				try {
					drawFrame();
				}catch(Exception e){
					System.out.println(e.getMessage());
				}
			}
		};

		Bitmap bmpNumbers[]=new Bitmap[10];
        private SharedPreferences mPrefs;

		/**
		 * Uses mMediaPlayerRest and mMediaPlayerAction straight away, so the service's onCreate
		 * must already have created them.
		 */
		PenguinEngine() {
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

            mPrefs.registerOnSharedPreferenceChangeListener(this);

            // A null key still works because the listener ignores the key and always rereads
            // "audioEnable", so this loads the initial audio state.
            onSharedPreferenceChanged(mPrefs, null);


			final Paint paint = mPaint;
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			Field [] fld=R.raw.class.getFields();
			// R.raw declares four fields, so this branch runs and all clip and digit loading
			// happens inside it.
			if(fld.length>0){
				try{
					galladorWallpaper.this.resourceId=fld[0].getInt(null);
				}
				catch(Exception e){
					;
				}
				
				InputStream inRest =getResources().openRawResource(R.raw.countdown_rest);
	            InputStream inAction=getResources().openRawResource(R.raw.countdown_action);

	            // The array index equals the digit it shows, which drawFrame relies on with
	            // bmpNumbers[value % 10].
	            bmpNumbers[0]=BitmapFactory.decodeResource(getResources(),R.drawable.n0);
	            bmpNumbers[1]=BitmapFactory.decodeResource(getResources(),R.drawable.n1);
	            bmpNumbers[2]=BitmapFactory.decodeResource(getResources(),R.drawable.n2);
	            bmpNumbers[3]=BitmapFactory.decodeResource(getResources(),R.drawable.n3);
	            bmpNumbers[4]=BitmapFactory.decodeResource(getResources(),R.drawable.n4);
	            bmpNumbers[5]=BitmapFactory.decodeResource(getResources(),R.drawable.n5);
	            bmpNumbers[6]=BitmapFactory.decodeResource(getResources(),R.drawable.n6);
	            bmpNumbers[7]=BitmapFactory.decodeResource(getResources(),R.drawable.n7);
	            bmpNumbers[8]=BitmapFactory.decodeResource(getResources(),R.drawable.n8);
	            bmpNumbers[9]=BitmapFactory.decodeResource(getResources(),R.drawable.n9);

				restClip.SetRawFile(inRest);
				actionClip.SetRawFile(inAction);
				// The rest clip's size is used as the source rectangle for frames of both clips.
				bmpWidth=restClip.getWidth();
				bmpHeight=restClip.getHeight();
			}
		}

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	bEnableAudio=prefs.getBoolean("audioEnable", true);
        	if(bEnableAudio){
        		// The rest track only plays while the rest clip is shown.
        		if(mVisible&&actionClip.getPlayed()>0)mMediaPlayerRest.start();
        	}
        	else{
        		mMediaPlayerRest.pause();
        		mMediaPlayerAction.pause();
        	}
        }

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// By default we don't get touch events, so enable them.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawPenguin);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// Only paused here, since the players belong to the service and may still be used by
			// other engines.
			mMediaPlayerRest.pause();
			mMediaPlayerAction.pause();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
				// drawFrame has just chosen the clip and queued the next frame; this then resumes
				// rest audio if it is enabled.
				if(bEnableAudio)mMediaPlayerRest.start();
			} else {
				mHandler.removeCallbacks(mDrawPenguin);
				mMediaPlayerRest.pause();
				mMediaPlayerAction.pause();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from queuing further frames.
			mVisible = false;
			mHandler.removeCallbacks(mDrawPenguin);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			Rect frame=getSurfaceHolder().getSurfaceFrame();
			int width=frame.width();
			int height=frame.height();
			// The hit area is centred at 5/12 of the width and 12/27 of the height; for a 480x800
			// surface it spans x 152 to 248 and y 222 to 488.
			Rect rtCenter=new Rect(width*5/12-width/10,height*12/27-height/6,width*5/12+width/10,height*12/27+height/6);

			int pointerCount=event.getPointerCount();
			for(int p=0;p<pointerCount;p++){
				// Only a touch while the action clip is on frame 0 or 1 restarts it, so touches
				// during the action clip are ignored.
				if(rtCenter.contains((int)event.getX(p), (int)event.getY(p))&&actionClip.getFrameNumber()<2){
					actionClip.resetPlayed();
					break;
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * Called from visibility, surface, offset callbacks and the Handler, so it must cope with
		 * any caller order and keep at most one queued repeat.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Bitmap frameBitmap;
			Rect frame=holder.getSurfaceFrame();

			int width=frame.width();
			int height=frame.height();

			Rect src = new Rect();
			Rect dst = new Rect();
			dst.left=0;
			dst.top=0;
			// Width and height are swapped because the landscape frame is drawn before a 90 degree
			// rotation maps it onto the portrait surface.
			dst.right=frame.bottom;
			dst.bottom=frame.right;

			src.left=0;
			src.top=0;
			if(!bEnableAudio){
				if(mMediaPlayerRest.isPlaying()){
					mMediaPlayerRest.pause();
				}
				if(mMediaPlayerAction.isPlaying()){
					mMediaPlayerAction.pause();
				}
			}
			// While actionClip has a nonzero played count, the rest clip and rest track run;
			// otherwise the action clip plays and the rest clip is reset.
			if(actionClip.getPlayed()>0){
				frameBitmap=restClip.GetNextPic();
				mMediaPlayerAction.pause();
				if(bEnableAudio&&!mMediaPlayerRest.isPlaying()){
					mMediaPlayerRest.start();
				}
			}
			else {
				frameBitmap=actionClip.GetNextPic();
				mMediaPlayerRest.pause();
				if(bEnableAudio&&!mMediaPlayerAction.isPlaying()){
					mMediaPlayerAction.start();
					// Rewinds the action track so each switch to the action clip starts its audio
					// from the beginning.
					mMediaPlayerAction.seekTo(0);
				}
				// Rewinds the rest clip so it starts from its first frame the next time it is
				// shown.
				restClip.reset();
			}
			// When the clip gives no frame, nothing is drawn and no next frame is queued, so the
			// loop stops until another callback calls drawFrame.
			if(frameBitmap!=null){
				src.right=bmpWidth;
				src.bottom=bmpHeight;

				final Paint paint = mPaint;
				Canvas c = null;
				long now = System.nanoTime();
				
				Rect numSrc=new Rect();
				Rect numDst=new Rect();
				numSrc.left=0;numSrc.top=0;
				// All digit bitmaps are drawn with n0's size as the source rectangle.
				numSrc.right=bmpNumbers[0].getWidth();numSrc.bottom=bmpNumbers[0].getHeight();
				
				// Countdown target: 21 December 2012, midnight
				Date targetDate=new Date(112,12-1,21,0,0);
				Date nowDate=new Date();
				
				// Clamped to zero, so once the target has passed every field shows a single 0.
				long timeDiff=Math.max(0,targetDate.getTime()-nowDate.getTime());
				// For example 90061000 ms gives totalMin 1501, totalHr 25, totalDay 1, then h 1
				// and m 1.
				int totalMin=(int) (timeDiff/(1000*60));
				int totalHr=totalMin/60;
				int totalDay=totalHr/24;
				
				int h=totalHr%24;
				int m=totalMin%60;

				int gap=2;
				int frameNo=actionClip.getFrameNumber();
				try {
					c = holder.lockCanvas();
					if (c != null) {
						// Frames are stored in landscape; rotate them onto the portrait surface
						Matrix orig = c.getMatrix();
						orig.reset();
						// A point (x, y) ends up at (width - y, x), so the dst box, height wide
						// and width tall, fills the width-by-height surface.
						orig.postRotate(90,0,0);
						orig.postTranslate(width, 0);
						c.setMatrix(orig);
						c.drawBitmap(frameBitmap, src, dst,null);
						orig.reset();
						c.setMatrix(orig);
						// The countdown shows only on action frames 37 to 140; it fades in over
						// frames 37 to 45, e.g. frame 40 gives alpha 255*4/10 = 102, and fades out
						// over 131 to 140, e.g. frame 131 gives 255*10/12 = 212.
						if(frameNo>1*36&&frameNo<141){
							if(frameNo<46)paint.setAlpha((255*(frameNo-1*36))/10);
							if(frameNo>130)paint.setAlpha((255*(11-(frameNo-130)))/12);
							numDst.left=width*10/30;
							numDst.top=height*2/5;
							numDst.right=numDst.left+width/27;
							numDst.bottom=numDst.top+height/24;
							// Digits are drawn right to left from the units digit, each one slot
							// of width/27 plus gap further left; the do-while draws one 0 for a
							// zero value, and 123 days draws 3, then 2, then 1.
							do{
								c.drawBitmap(bmpNumbers[totalDay%10], numSrc, numDst,paint);
								numDst.left=numDst.left-(width/27+gap);
								numDst.right=numDst.right-(width/27+gap);
								totalDay=totalDay/10;
							}while(totalDay>0);
							// Hours end at 55% of the width and minutes at 75%, while days end at
							// one third of the width.
							numDst.left=width*55/100;
							numDst.top=height*2/5;
							numDst.right=numDst.left+width/27;
							numDst.bottom=numDst.top+height/24;
							do{
								c.drawBitmap(bmpNumbers[h%10], numSrc, numDst,paint);
								numDst.left=numDst.left-(width/27+gap);
								numDst.right=numDst.right-(width/27+gap);
								h=h/10;
							}while(h>0);
							numDst.left=width*75/100;
							numDst.top=height*2/5;
							numDst.right=numDst.left+width/27;
							numDst.bottom=numDst.top+height/24;
							do{
								c.drawBitmap(bmpNumbers[m%10], numSrc, numDst,paint);
								numDst.left=numDst.left-(width/27+gap);
								numDst.right=numDst.right-(width/27+gap);
								m=m/10;
							}while(m>0);
						}	
					}
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
				// Removing any pending run first keeps a single queued frame even when drawFrame
				// is also called from callbacks.
				mHandler.removeCallbacks(mDrawPenguin);
				if (mVisible) {
					now = System.nanoTime() - now;
					// getTimePerFrame is compared in milliseconds; with 40 ms per frame and 15 ms
					// spent drawing the next run is posted after 25 ms, and an overrun posts it at
					// once.
					if(now>restClip.getTimePerFrame()*1000000){
						mHandler.postDelayed(mDrawPenguin, 0);
					}
					else
						mHandler.postDelayed(mDrawPenguin, restClip.getTimePerFrame()-now/1000000);
				}
			}
		}
	}
}

/*
 * Plays one local video, whose path comes in the VIDEO_URL intent extra, through a VideoManager
 * that wraps the full-screen FullVideoView. When the player is prepared, initVideo sets the
 * duration label and the seek bar maximum in milliseconds. Progress callbacks then move the bar
 * and time label, and releasing the bar seeks to its value. A tap on the video layout slides the
 * bottom control bar in or out, and the bar hides itself after HIDE_TIME. The share button passes
 * the same path to ShareVideos, which resolves a content Uri and opens a chooser. Completion
 * finishes the activity, and the lifecycle callbacks pause, resume and stop the manager.
 */
package com.telvatix.hs.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.myview.FullVideoView;
import com.telvatix.hs.utils.MediaUtils;
import com.telvatix.hs.utils.ScreenDesUtil;
import com.telvatix.hs.utils.VideoManager;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class MyVideoPlayer extends Activity implements
		View.OnClickListener {

	private String path = null;
	/**
	 * Key of the intent extra that holds the file path, read in onCreate and reused by ShareClick.
	 */
	public static String VIDEO_URL = "VIDEO_URL";
	private TextView mPlayTime;
	private TextView mDurationTime;
	private ImageView mPlay;
	private SeekBar mSeekBar;
	private boolean isPrepared = false;
	private ImageView backPre;

	private static final int UPDATE_PROGRESS_TIME = 32;
	/**
	 * Delay in milliseconds before a bar that was just shown is hidden again.
	 */
	private static final int HIDE_TIME = 2000;
	private View mBottomView;

	private FrameLayout videolayout;
	/**
	 * Only posted right after the bar becomes visible, so the toggle it runs hides the bar.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			showOrHide();
		}
	};
	private VideoManager mVideoManager;
	/**
	 * Created without a Looper, so it binds to the thread that builds the activity, the main
	 * thread, and its posted runnables may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case UPDATE_PROGRESS_TIME:
					if (mVideoView.getCurrentPosition() > 0) {
						mPlayTime.setText(formatTime(mVideoView.getCurrentPosition()));
						int progress = Math.round(mVideoView.getCurrentPosition() * 100f / mVideoView.getDuration());
						mSeekBar.setProgress(progress);
						if (mVideoView.getCurrentPosition() > mVideoView.getDuration()) {
							mPlayTime.setText("00:00");
							mSeekBar.setProgress(0);
						}
					} else {
						mPlayTime.setText("00:00");
						mSeekBar.setProgress(0);
					}
					break;
				case 2:
					showOrHide();

					break;
			}
		}
	};

	private Timer timer;// 定时器，用于获取播放进度

	private FullVideoView mVideoView;

	private String videoAllDuration;
	private boolean isSeekbar = false; // 用于记录是否是seekbar跳转
	private int progress = 0;

	private ImageView share;

	/**
	 * Screen size in pixels from ScreenDesUtil, used in onCreate to size and place views as
	 * fractions of the screen.
	 */
	private int width, height;


	/**
	 * 获取Uri路径
	 *
	 * @param context
	 * @param filePath
	 * @param allVideosUri
	 * @return
	 */
	private static Uri getVideoContentUri(Context context, String filePath, Uri allVideosUri) {
		// A null result for bad arguments or a missing file lets ShareVideos fall back to the
		// other collection or give up.
		if (context == null || filePath == null || filePath.equals("") || allVideosUri == null) {
			return null;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		// The DATA match below is exact string equality, so the path is first put into absolute
		// form.
		filePath = file.getAbsolutePath();
		Log.e("filePath", "filePath " + filePath);
		// Selects only the _ID of rows whose DATA column equals the path.
		Cursor cursor = context.getContentResolver().query(allVideosUri, new String[]{MediaStore.Video.Media._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null);
		Log.e("filePath", "cursor " + (cursor == null));
		if (cursor != null && cursor.moveToFirst()) {
			//  Query the _ID Field;
			int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
			int id = cursor.getInt(idx);
			cursor.close();
			// A row with id 42 gives the collection Uri with "/42" appended.
			return Uri.withAppendedPath(allVideosUri, "" + id);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			//The current file was not added to MediaStore yet;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, filePath);
			// From Android Q on, the store ignores or refuses a _data path, so the file is shared
			// through the FileProvider.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// Registers a new row for the file and returns its Uri, which can be null if the
				// insert fails.
				return context.getContentResolver().insert(allVideosUri, values);
			} else {
				return MediaUtils.getFileProvider(context, file);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vitamio_videoview);
		//屏幕不会黑屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mPlayTime = findViewById(R.id.reviewplay_time);
		mDurationTime = findViewById(R.id.reviewtotal_time);
		mPlay = findViewById(R.id.reviewplay_btn);
		mSeekBar = findViewById(R.id.reviewseekbar);
		mBottomView = findViewById(R.id.reviewvideo_bottom_layout);
		videolayout = findViewById(R.id.reviewvideolayout);

		mVideoView = findViewById(R.id.surface_view);
		share = findViewById(R.id.videoShare);
		backPre = findViewById(R.id.backPre);

		// Read before any layout call below, since every size is derived from these.
		width = ScreenDesUtil.getW(this);
		height = ScreenDesUtil.getH(this);


		Intent intent = getIntent();
		path = intent.getStringExtra(VIDEO_URL);

		// The back button is a square with a side of 12% of the screen height, placed at 2% of
		// width and 1% of height; a height of 1080 gives a side of 129.6.
		double backSize = 0.12 * height;
		ScreenDesUtil.setFLayout(0.02 * width, 0.01 * height, backSize, backSize, backPre);

		// With backSize 129.6, shareWidth is about 115.6 and the share icon's height is about
		// 69.8.
		double shareWidth = 0.5945945945945946 * backSize * 1.5;
		ScreenDesUtil.setFLayout(0.9 * width, 0.05 * height, shareWidth, shareWidth * 0.6040268456375839, share);
		// The video view covers the whole screen, and setWH receives the same size.
		ScreenDesUtil.setFLayout(0.0, 0.0, width, height, mVideoView);
		mVideoView.setWH(width, height);
		backPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyVideoPlayer.this.finish();
			}
		});
		share.setOnClickListener(new ShareClick());
		mPlay.setOnClickListener(this);

		// Kept in a field so onDestroy can cancel it.
		timer = new Timer();

		// Must run after path is read, since initVideo hands it to the manager.
		initVideo();

		videolayout.setOnTouchListener(mTouchListener);
	}

	/**
	 * 分享播放本地视频
	 *
	 * @param mContext
	 * @param filepath
	 * @param msg
	 */
	public static void ShareVideos(Context mContext, String filepath, String msg) {
		// Null arguments return without starting anything.
		if (mContext == null || filepath == null) {
			return;
		}
		// The external collection is tried first, then the internal one. A null from both means
		// nothing is shared.
		Uri uri = getVideoContentUri(mContext, filepath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		if (uri == null) {
			uri = getVideoContentUri(mContext, filepath, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
		}
		if (uri == null) return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Clear-top plus single-top reuses a matching activity already on the stack instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		//授权对Uri资源临时的读或写权限。
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// ShareClick passes the file name as msg, so it becomes the chooser title.
		mContext.startActivity(Intent.createChooser(intent, msg));
	}

	private void playVideo(String urlPath) {
		mVideoView.setVideoPath(urlPath);
		mVideoView.setVideoLayout(2, 0);
		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
				mHandler.removeCallbacks(hideRunnable);
				mDurationTime.setText(formatTime(mVideoView.getDuration()));
				isPrepared = true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		/**
		 * 在这个定时器中更改播放进度
		 */
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isPrepared) {
					mHandler.sendEmptyMessage(UPDATE_PROGRESS_TIME);
				}

			}
		}, 0, 100);

		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		videolayout.setOnTouchListener(mTouchListener);
	}

	/**
	 * seekbar的监听事件
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// 停止滚动
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isSeekbar = true;
			// 获取当前的拖动到的条目位置
			if (mVideoView.getDuration() != 0) {
				int time = (int) (seekBar.getProgress() * mVideoView.getDuration() / 100);

				mVideoView.seekTo(time);
				mPlayTime.setText(formatTime(time));
				mSeekBar.setProgress(seekBar.getProgress());
				progress = seekBar.getProgress();
				mHandler.sendEmptyMessage(UPDATE_PROGRESS_TIME);
				Log.w("mSeekBarChangeListener", "onStopTrackingTouch" + "  " + "seekBar " + seekBar.getProgress() + "  time ");
			}
		}

		//开始滚动
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeekbar = false;

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
		                              boolean fromUser) {
			if (fromUser) { // 如果是主动触发的就直接跳转
				int time = (int) (progress * mVideoView.getDuration() / 100);
				mVideoView.seekTo(time);
			}
		}
	};

	/**
	 * 抬起手指时切换控制栏的显示
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes ACTION_DOWN too; without that, Android would not deliver the
			// ACTION_UP that toggles the bar.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					showOrHide();
					break;
			}
			return true;
		}
	};

	/**
	 * @param ms
	 * @return
	 */
	private String formatTime(long ms) {
		// Formats milliseconds as minutes and seconds, so 125000 ms gives "02:05".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
		// A duration, not a time of day: no zone offset may shift the minutes.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(new Date(ms));
	}

	/**
	 * 展示/隐藏动画效果
	 */
	private void showOrHide() {
		// When visible, the leave animation runs and GONE is set only at its end, so the bar stays
		// visible while it slides out; the pending auto-hide is dropped.
		if (mBottomView.getVisibility() == View.VISIBLE) {
			// Cancels any animation still running so the new one starts from a clean state.
			mBottomView.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(MyVideoPlayer.this, R.anim.option_leave_from_bottom);
			animation.setAnimationListener(new AnimationImp() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					mBottomView.setVisibility(View.GONE);
				}
			});
			mBottomView.startAnimation(animation);
			mHandler.removeCallbacks(hideRunnable);
		} else {
			// The bar must be visible before the entry animation starts, or the animation would
			// not be seen.
			mBottomView.setVisibility(View.VISIBLE);
			mBottomView.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(MyVideoPlayer.this, R.anim.option_entry_from_bottom);
			mBottomView.startAnimation(animation);
			// Removing first keeps a single pending hide, so repeated taps restart the HIDE_TIME
			// countdown instead of stacking hides.
			mHandler.removeCallbacks(hideRunnable);
			mHandler.postDelayed(hideRunnable, HIDE_TIME);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reviewplay_btn) {
			// The button icon follows the new state, one image for paused and another for playing.
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				mPlay.setImageResource(R.mipmap.video_btn_down);
			} else {
				mVideoView.start();
				mPlay.setImageResource(R.mipmap.video_btn_on);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mHandler.removeMessages(0);
		// Drops every pending message and runnable, including hideRunnable, so showOrHide does not
		// run after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		// initVideo always runs in onCreate, so the manager exists here.
		mVideoManager.stopPlayback();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Empty listener so callers override only the callback they need, as showOrHide does with
	 * onAnimationEnd.
	 */
	private class AnimationImp implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private void initVideo() {
		// All player callbacks are attached here before playback starts in onPrepared.
		mVideoManager = new VideoManager(mVideoView);
		mVideoManager.setVideoPath(path);
		mVideoManager.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoManager.setPlaybackSpeed(mp, 1.0f);  //设置视频播放速度
				long allProgress = mVideoManager.getDuration();
				videoAllDuration = formatTime(allProgress);
				mDurationTime.setText(videoAllDuration);
				// The seek bar works in milliseconds, the same unit as onProgress and seekTo; for
				// a 90000 ms video, releasing the thumb at the midpoint calls seekTo(45000).
				mSeekBar.setMax((int) allProgress);
				mVideoManager.start(); //开始播放视频
			}
		});
		mVideoManager.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Leaves the screen as soon as the video ends.
				finish();
			}
		});
		mVideoManager.setOnVideoProgress(new VideoManager.OnVideoProgressListener() {
			@Override
			public void onProgress(long progress) {
				mSeekBar.setProgress((int) progress);
				mPlayTime.setText(formatTime(progress));
			}
		});
		mVideoManager.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Reports the error as not handled by this listener.
				return false;
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the thumb is released, not on every change while dragging.
				mVideoManager.seekTo(mSeekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback follows the activity's visibility: resumed here and paused in onPause.
		mVideoManager.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoManager.pause();
	}

	/**
	 * 分享类
	 */
	private class ShareClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// For "/sdcard/a/b.mp4" the name is "b.mp4"; with no slash, lastIndexOf gives -1 and
			// the whole path is used.
			int index = path.lastIndexOf("/");
			String filename = path.substring(index + 1);
			ShareVideos(MyVideoPlayer.this, path, filename);
		}
	}
}

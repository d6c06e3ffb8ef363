/*
 * Shows one modal prompt at a time through a single shared instance, built from the
 * lx_dialog_prompt layout and sized from the display metrics. Each public show variant inflates
 * and styles the layout, then hands it to the private show, which closes any current dialog,
 * stores the caller's Callback and integer id in shared fields, and sets up the window. A button
 * press reports cancel or commit with that id, then closes, which reports dismiss and clears the
 * callback and id. A Handler holding this instance weakly delivers timeout callbacks keyed by
 * message what, and close removes pending messages for the current id.
 */
package com.telvatix.hs.myview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.SPUtils;
import com.telvatix.hs.utils.lgUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

public class lxDialog implements DialogInterface.OnDismissListener{
	private static final String TAG = "lxDialog";
	/**
	 * Eagerly created and shared by every caller, so opening a prompt from anywhere replaces the
	 * one already on screen.
	 */
	private static final lxDialog SingleClass = new lxDialog();
	private Callback Interface = null;
	/**
	 * Not cleared by close, so isShowing also checks the dialog's own showing state.
	 */
	private MyDialog mDialog = null;
	/**
	 * Id passed to every callback for the current prompt; reset to -1 by close.
	 */
	public int mWhat = -1;
	
	public static interface Callback{	//回调接口
		public void onlxDialogChose(int which, Map.Entry<String, Integer> entry);
		public void onlxDialogDismiss(int which);
		public void onlxDialogCancel(int which);
		public void onlxDialogCommit(int which);
		/**
		 * Receives the what of a handler message that comes due; close removes such a message only
		 * for the current id.
		 */
		public void onlxDialogTimeOut(int which);
	}
	
	public static lxDialog getInstance(){
		return  SingleClass;
	}

	public boolean isShowing(){
		return mDialog != null && mDialog.isShowing();
	}


	@SuppressLint("ResourceAsColor")
	public void showPrompt(Context context, Callback callback, int What, final String Tip){	//展示提示
		// A null context shows nothing and leaves any current prompt open.
		if (context == null)
			return;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View view = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
		LinearLayout dialogView = view.findViewById(R.id.lxDialogPromptView);
		TextView dialogTip = view.findViewById(R.id.lxDialogPromptTip);

		TextView dialogCancelBtn = view
				.findViewById(R.id.lxDialogPromptCancelBtn);
		TextView dialogCommitBtn = view.
				findViewById(R.id.lxDialogPromptCommitBtn);

		dialogCancelBtn.setOnClickListener(onCancelBtn);
		dialogCommitBtn.setOnClickListener(onCommitBtn);

		dialogTip.setMovementMethod(ScrollingMovementMethod.getInstance());	//滚动
		dialogTip.setText(Tip);
		lgUtil.setRadius(Color.WHITE, 0, 0, 20, dialogView);
		// The panel is 30% of each screen dimension; on a 1920x1080 display that is 576 wide by
		// 324 high.
		dialogView.getLayoutParams().height = (int) (0.3f * dm.heightPixels);
		dialogView.getLayoutParams().width = (int) (0.3f * dm.widthPixels);

		show(context, callback, What, view);	//展示提示框
	}

	@SuppressLint("ResourceAsColor")
	public void showPromptNote(Context context, Callback callback, int What, final String Tip, int ifNote){	//展示提示
		if (context == null)
			return;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View view = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
		LinearLayout dialogView = view.findViewById(R.id.lxDialogPromptView);
		TextView dialogTip = view.findViewById(R.id.lxDialogPromptTip);

		TextView dialogCancelBtn = view
				.findViewById(R.id.lxDialogPromptCancelBtn);
		TextView dialogCommitBtn = view.
				findViewById(R.id.lxDialogPromptCommitBtn);
		View dialogMidLine = view.findViewById(R.id.lxDialogPromptMidLine);
		LinearLayout bottomDialogLayout = view.findViewById(R.id.bottomDialogLayout);

		dialogCancelBtn.setOnClickListener(onCancelBtn);
		dialogCommitBtn.setOnClickListener(onCommitBtn);
		dialogCancelBtn.setVisibility(View.VISIBLE);
		dialogCommitBtn.setVisibility(View.VISIBLE);
		dialogMidLine.setVisibility(View.VISIBLE);

		// Raw pixel size of 4.5% of screen height, for example 48.6 px on a display 1080 pixels
		// high, used for the tip and both buttons.
		float textSize = 0.045f * dm.heightPixels;
		dialogTip.setMovementMethod(ScrollingMovementMethod.getInstance());	//滚动
		dialogTip.setText(Tip);
		dialogTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		dialogCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		dialogCommitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// The language setting is read, but the button texts are always English here
		SPUtils.get(context, "languageSelect", 0);
		dialogCancelBtn.setText("CANCEL");
		dialogCommitBtn.setText("OK");
		lgUtil.setRadius(Color.WHITE, 0, 0, 20, dialogView);
		// The bottom area takes 25% of screen height, or 18% when ifNote is 1; at 1080 high that
		// is 270 versus 194 px, the int cast truncating 194.4.
		int bottomHei = (int) (0.25f * dm.heightPixels);
		if (ifNote == 1) {
			bottomHei = (int) (0.18f * dm.heightPixels);
		}
		int viewWidth = (int) (0.3f * dm.widthPixels);
		// The panel is 40% of screen height here, against 30% in showPrompt and showPrompt2.
		int viewHei = (int) (0.4f * dm.heightPixels);
		dialogView.getLayoutParams().height = viewHei;
		dialogView.getLayoutParams().width = viewWidth;
		bottomDialogLayout.getLayoutParams().height = bottomHei;

		show(context, callback, What, view);	//展示提示框
	}
	
	@SuppressLint("ResourceAsColor")
	public void showPrompt1(Context context, Callback callback, int What, final String Tip){	//展示提示
		if (context == null)
			return;
		View view = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
		LinearLayout dialogView = view.findViewById(R.id.lxDialogPromptView);
		TextView dialogTip = view.findViewById(R.id.lxDialogPromptTip);
		TextView dialogCancelBtn = view
				.findViewById(R.id.lxDialogPromptCancelBtn);
		TextView dialogCommitBtn = view.
				findViewById(R.id.lxDialogPromptCommitBtn);
		View dialogMidLine = view.findViewById(R.id.lxDialogPromptMidLine);
		dialogCancelBtn.setOnClickListener(onCancelBtn);
		dialogCommitBtn.setOnClickListener(onCommitBtn);
		// Only the commit button and the mid line are forced visible; the cancel button keeps the
		// visibility the layout gives it.
		dialogCommitBtn.setVisibility(View.VISIBLE);
		dialogMidLine.setVisibility(View.VISIBLE);
		dialogTip.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		dialogTip.setMovementMethod(ScrollingMovementMethod.getInstance());	//滚动
		dialogTip.setText(Tip);
		lgUtil.setRadius(Color.WHITE, 0, 0, 20, dialogView);

		// show1 docks the window at the bottom; no size or text size is set here, so the panel
		// keeps its inflated dimensions.
		show1(context, callback, What, view);	//展示提示框
	}
	
	@SuppressLint("ResourceAsColor")
	public void showPrompt2(Context context, Callback callback, int What, final String Tip){	//展示提示
		if (context == null)
			return;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View view = LayoutInflater.from(context).inflate(R.layout.lx_dialog_prompt, null);
		LinearLayout dialogView = view.findViewById(R.id.lxDialogPromptView);
		TextView dialogTip = view.findViewById(R.id.lxDialogPromptTip);

		TextView dialogCancelBtn = view
				.findViewById(R.id.lxDialogPromptCancelBtn);
		TextView dialogCommitBtn = view.
				findViewById(R.id.lxDialogPromptCommitBtn);
		View dialogMidLine = view.findViewById(R.id.lxDialogPromptMidLine);
		dialogCancelBtn.setOnClickListener(onCancelBtn);
		dialogCommitBtn.setOnClickListener(onCommitBtn);
		dialogCancelBtn.setVisibility(View.VISIBLE);
		dialogCommitBtn.setVisibility(View.VISIBLE);
		dialogMidLine.setVisibility(View.VISIBLE);

		float textSize = 0.045f * dm.heightPixels;
		dialogTip.setMovementMethod(ScrollingMovementMethod.getInstance());	//滚动
		dialogTip.setText(Tip);
		dialogTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		dialogCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		dialogCommitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		String yesText, noText;

		// languageSelect 1 gives English labels; any other value, the default 0 included, gives
		// Japanese.
		int language = (int) SPUtils.get(context, "languageSelect", 0);
		if (language == 1) {
			yesText = "YES";
			noText = "NO";
		} else {
			yesText = "はい";
			noText = "いいえ";
		}
		// Cancel carries the negative label and commit the positive one, so onlxDialogCommit means
		// yes.
		dialogCancelBtn.setText(noText);
		dialogCommitBtn.setText(yesText);


		lgUtil.setRadius(Color.WHITE, 0, 0, 20, dialogView);
		dialogView.getLayoutParams().height = (int) (0.3f * dm.heightPixels);
		dialogView.getLayoutParams().width = (int) (0.3f * dm.widthPixels);

		show(context, callback, What, view);	//展示提示框
	}
	
	/**
	 * With nothing open Interface is already null, so no callback fires and only the id is reset.
	 */
	public void close(){
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		if (Interface != null) {
			Interface.onlxDialogDismiss(mWhat);
			Interface = null;
		}
		// Runs before mWhat is reset, so the pending timeout removed is the one for this prompt's
		// id.
		mHandler.delMsg(mWhat);
		mWhat = -1;
	}

	/**
	 * Like close, but onlxDialogDismiss fires only when callback is true; the callback is dropped
	 * either way.
	 */
	public void close(boolean callback){
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		if (Interface != null) {
			if (callback)
				Interface.onlxDialogDismiss(mWhat);
			Interface = null;
		}
		mHandler.delMsg(mWhat);
		mWhat = -1;
	}
	
	private int show(Context mContext, Callback callback, int what, View view){	//通过View 展示
		return show(mContext, callback, what, Gravity.CENTER, view);
	}
	
	private int show1(Context mContext, Callback callback, int what, View view){	//通过View 展示
		return show(mContext, callback, what, Gravity.BOTTOM, view);
	}
	
	/**
	 * Returns -1 for a null context or view, -2 when the dialog has no window, and 0 otherwise,
	 * including when a finishing activity means nothing was shown.
	 */
	private int show(Context mContext, Callback callback, int what, int Gravity, View view){	//通过View 展示
		if (mContext == null || view == null)
			return -1;
		// Closing first reports dismiss to the previous prompt's callback with its own id, before
		// the fields below are overwritten.
		if (mDialog != null)
			close();
		mDialog = new MyDialog(mContext, R.style.MyDialogStyle);	//创建提示框
		// Neither back nor an outside touch closes it, so it stays until a button or a close call
		// ends it.
		mDialog.setCancelable(false);	//不可直接取消
		mDialog.setCanceledOnTouchOutside(false);	//点击Dialog 不可取消
		mDialog.setContentView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));		
		mDialog.setOnDismissListener(this);	//设置回调Dialog
		// Set before the window check, so even after a -2 return a later close still reports
		// dismiss to this callback.
		Interface = callback;	
		mWhat = what;
		Window dialogWindow = mDialog.getWindow();
		if (dialogWindow == null)
			return -2;
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();	//设置Window
		// The window spans the full width and wraps its height; the panel's own size comes from
		// the layout params the callers set.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;	
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity);	//设置Gravity
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);	//设置动画
		// The context must be an Activity for this cast; with a finishing activity the dialog is
		// not shown, though callback and id are already stored.
		if (!((Activity) mContext).isFinishing())
			mDialog.show();
		return 0;
	}
	
	private final View.OnClickListener onCancelBtn = new View.OnClickListener() {	//按钮取消回调
		@Override
		public void onClick(View v) {
			// A button press reports cancel or commit first. close() then also reports dismiss
			// with the same id, unless the callback opened the next dialog (which closed this one).
			MyDialog shown = mDialog;
			if (Interface != null)
				Interface.onlxDialogCancel(mWhat);
			if (mDialog == shown)
				close();
		}
	};
	
	private final View.OnClickListener onCommitBtn = new View.OnClickListener() {	//按钮确认回调
		@Override
		public void onClick(View v) {
			Log.e("点击了确定", "点击了确定 " + (Interface != null) + " mWhat " + mWhat);
			// Same order as the cancel listener: commit is reported first, then close runs only if
			// this dialog is still the current one.
			MyDialog shown = mDialog;
			if (Interface != null)
				Interface.onlxDialogCommit(mWhat);	//点击触发
			if (mDialog == shown)
				close();
		}
	};

	/**
	 * Empty, so a dismissal that bypasses close leaves the callback, id and pending timeout in
	 * place.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}

	/**
	 * Adds nothing beyond Dialog's constructors; show uses only the themed one.
	 */
	private class MyDialog extends Dialog{
		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		public MyDialog(Context context) {
			super(context);
		}

		protected MyDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}
	} 
	
	/**
	 * Holds this instance only through a WeakReference, so a queued message does not keep it
	 * reachable.
	 */
	private final MyHandler mHandler = new MyHandler(this);	
	private static class MyHandler extends Handler{

		private WeakReference<lxDialog> mWeakDialog = null;

		private MyHandler(lxDialog dialog) {
			mWeakDialog= new WeakReference<lxDialog>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mWeakDialog == null)
				return;
			lxDialog dialog = mWeakDialog.get();
			if (dialog == null)
				return;
			if (dialog.Interface != null)
				dialog.Interface.onlxDialogTimeOut(msg.what);
		}
		
		public void delMsg(int what){
			removeMessages(what);
		}
		
		/**
		 * Posts an empty message with this id after delay milliseconds; close removes it only if
		 * the id equals mWhat at that moment.
		 */
		public void sendDelayMsg(int what, long delay){
			sendEmptyMessageDelayed(what, delay);
		}
		
		
		/**
		 * The timeout callback runs on a later pass of the handler's looper rather than inside
		 * this call.
		 */
		public void sendMsg(int what){
			Message msg = new Message();
			msg.what = what;
			sendMessage(msg);
		}
		
	}
	


	
}

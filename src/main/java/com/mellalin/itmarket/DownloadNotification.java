/*
 * Shows one ongoing status-bar notification with a progress bar, percent text and a label for each
 * file in a sequence. Callers set the total, call prepareProgressInfo before each file, and feed
 * percentages to postProgressMsg. That method throttles them and passes them through a Handler to
 * startProgressBar for display. When the last file reaches 100 the notification is removed.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

public class DownloadNotification{

	public static final String DOWNLOAD_STATE = "download_state";
	public static final String UPLOAD_STATE = "upload_state";
	public static final int DOWNLOAD_NOTIFICATION_ID = 18;
	public static final int UPLOAD_NOTIFICATION_ID = 22;
	private Notification notification = null;
	private NotificationManager manager = null;
	private Activity activity = null;
	private int ID = DOWNLOAD_NOTIFICATION_ID;
	private String fileName;
	private int currentIndex;
	private int totalSize;

	public DownloadNotification(Activity activity)
	{
		this.activity = activity;
		notification = new Notification(R.drawable.ic_download32,"Downlaod files", System.currentTimeMillis());

		notification.icon = R.drawable.ic_download32;

		notification.contentView = new RemoteViews(activity.getApplication().getPackageName(),R.layout.notification);

		notification.contentView.setImageViewResource(R.id.image,R.drawable.ic_download24);

		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.contentView.setProgressBar(R.id.pb,100,0,false);
		// _progress is already 0 here, because field initializers run before the constructor body.
		notification.contentView.setTextViewText(R.id.tv, _progress + "%");

		notification.contentIntent = PendingIntent.getActivity(activity, 0, activity.getIntent(), 0);
		manager = (NotificationManager)activity.getSystemService(Activity.NOTIFICATION_SERVICE);
	}
	
	public void setTotalSize(int total) {
		this.totalSize = total;
	}

	/**
	 * Last percent posted; postProgressMsg sets it and the handler resets it to 0 at 100.
	 */
	private int _progress = 0;


	private long _timePos = 0L;
	private static final int POST_PROGRESSMSG_FILENAME = 0x001;

	/**
	 * A Handler made with no arguments delivers to the Looper of the thread that built this
	 * object, so display updates run on that thread.
	 */
	private final Handler msgHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			startProgressBar(msg.arg1);
		}
	};
	
	private void startProgressBar(int progress) {
		notification.contentView.setProgressBar(R.id.pb, 100,progress,false);

		notification.contentView.setTextViewText(R.id.tv, progress + "%");
		notification.contentView.setTextViewText(R.id.tv1, fileName);
		manager.notify(ID,notification);

		// At 100 the throttle state resets so the next file starts fresh, and once the file
		// counter has reached the total, the last file is done and the notification goes.
		if (progress == 100) {
			_progress = 0;
			_timePos = 0L;
			if (currentIndex == totalSize) {
				cancel();
			}
		}
	}
	
	public void prepareProgressInfo(String msg) {
		// The counter only grows here, so the final 100 cancels only after exactly totalSize
		// calls, e.g. the third call when the total is 3.
		currentIndex++;
		this.fileName = msg + currentIndex + " of " + totalSize;
	}

	public void cancel() {
		manager.cancel(ID);
		_progress = 0;
	}

	public void postProgressMsg(int progress) {
		if (_progress != progress) {
			long tmpTime = System.currentTimeMillis();
			// A changed value is posted only if over 200 ms have passed since the last post, or if
			// it is 100. With a post at 1000 ms, 40 at 1150 ms is dropped and 45 at 1250 ms is
			// sent.
			if ((200L < tmpTime - _timePos) || (100 == progress)) {
				_timePos = tmpTime;
				_progress = progress;
				
				Message msg = msgHandler.obtainMessage(POST_PROGRESSMSG_FILENAME);
				msg.arg1 = progress;
				msgHandler.sendMessage(msg);
			}
		}
	}
}

/*
 * Base AsyncTask for every transfer. Subclasses fill the protected request and result fields in
 * doInBackground, while the pre-execute, progress and post-execute hooks run on the UI thread. A
 * progress notification is shown only when setStatus gave a non-null statusText; on completion it
 * is replaced by an auto-cancelling notification. Progress and results go to each listener
 * registered with the SafeBoxApi passed to setListener. Both setters must be called before
 * execute, because onPreExecute already reads statusText.
 */
package transfer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.lantavia.safebox.R;
import com.lantavia.safebox.SafeBoxApplication;
import com.lantavia.safebox.SafeBoxStart;

public abstract class TransferTask extends AsyncTask {

	private SafeBoxApi listener = null;
	
	protected TransferInfo request = null;
	protected TransferInfo result = null;
	
	// api utilities
	protected SafeBoxApplication app = SafeBoxApplication.getInstance();
	
	/**
	 * Shared by all tasks; each notification takes the next value as its id.
	 */
	private static Integer notificationCounter = 0; // unique
	private int notificationId;
	
	private String statusTitle = null;
	private String statusText = null;
	private Notification notification;
	
	@Override
	protected void onPostExecute(Object _result) {
		
		// This local parameter shadows the field. Both name the same object when doInBackground
		// returns the field, as FileDownloadTask and RedirectResolverTask do.
		TransferInfo result = (TransferInfo) _result;
		
		if(statusText != null) {
			// hide the progress notification
			app.notificationManager.cancel(notificationId);
			
			Intent _intent = new Intent(app, SafeBoxStart.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, _intent, 0);
			
			// generate distinct notification id
			synchronized(notificationCounter) {
				notificationId = notificationCounter;
				notificationCounter = notificationCounter + 1;
			}
			
			// show the task complete notification
			notification = new Notification(R.drawable.ic_status,
					this.result.getStatusText(), System.currentTimeMillis());
			// Auto-cancel makes the completion notice disappear once the user taps it.
			notification.flags = (notification.flags | Notification.FLAG_AUTO_CANCEL);
			
			// custom layout
			notification.contentView = new RemoteViews(app.getPackageName(), R.layout.notification_complete);
			notification.contentIntent = pendingIntent;
			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_status_big);
			notification.contentView.setTextViewText(R.id.status_text, this.result.getStatusText());
			
			// show it
			app.notificationManager.notify(notificationId, notification);
		}
		
		// Listeners are skipped if the task was cancelled or if no SafeBoxApi was set.
		if(listener != null && !this.isCancelled() && listener.listeners.size() > 0) {			
			for(TransferListener l : listener.listeners) {
				l.onTransferDone(result);
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Object[] _progress) {
		// Arrays are {done, total}. FileDownloadTask publishes {0, 100} first, then {transferred,
		// size}.
		int done = ((Integer[]) _progress)[0];
		int total = ((Integer[]) _progress)[1];
		
		if(statusText != null) {
			// total is the bar's maximum, so 51200 done of 102400 shows the bar half full.
			notification.contentView.setProgressBar(R.id.status_progress, total, done, false);
			// Reads the result field, which doInBackground set before publishing, so the texts
			// reflect the current bytesDone.
			notification.contentView.setTextViewText(R.id.status_text, result.getStatusText());
			notification.contentView.setTextViewText(R.id.progress_text, result.getProgressText());
			
			// show it
			app.notificationManager.notify(notificationId, notification);
		}
		
		if(listener != null && !this.isCancelled() && listener.listeners.size() > 0) {	
			for(TransferListener l : listener.listeners) {
				l.onTransferProgress(result);
			}
		}
	}
	
	public final TransferTask setListener(SafeBoxApi listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * Only a non-null statusText turns notifications on.
	 */
	public final TransferTask setStatus(String statusTitle, String statusText) {
		this.statusText = statusText;
		this.statusTitle = statusTitle;
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		
		if(statusText != null) {
			Intent _intent = new Intent(app, SafeBoxStart.class);
			_intent.setAction("start_from_notifications");
			PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, _intent, 0);
			
			// generate distinct notification id
			synchronized(notificationCounter) {
				notificationId = notificationCounter;
				notificationCounter = notificationCounter + 1;
			}
			
			// show the progress notification
			notification = new Notification(R.drawable.ic_status, statusText, System.currentTimeMillis());
			// Ongoing keeps the progress notice from being dismissed while the transfer runs.
			notification.flags = (notification.flags | Notification.FLAG_ONGOING_EVENT);
			
			// custom layout
			notification.contentView = new RemoteViews(app.getPackageName(), R.layout.notification_progress);
			notification.contentIntent = pendingIntent;
			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_status_big);
			// Starts at 0 of 100; onProgressUpdate later replaces the maximum with the real total.
			notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
			notification.contentView.setTextViewText(R.id.status_text, statusText);
			
			// show it
			app.notificationManager.notify(notificationId, notification);
		}
	}
}

package au.net.jalrimex.support.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * This is a helper class for implementing UI thread
 * handlers like the following:
 * 
 * <pre>
 * mHandler = new Handler() {
 * 	&#064;Override
 * 	public void handleMessage(Message msg) {
 * 		// handling code
 * 	}
 * }
 * </pre>
 * <p>
 * Unfortunately handlers can still get messages when they are paused
 * (say when the Activity is sent to background)
 * To deal with this, it is highly recommended to cache the messages
 * and only process them in the resume() method. 
 * <p>
 * Change your code to the something like the following:
 * <pre>
 * mHandler = new Handler() {
 * 	public void processMessage(Message msg) {
 * 		// handling code
 * 	}
 * }
 * </pre>
 */
public abstract class PauseHandler extends Handler {
	protected Activity activity;
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Holds messages that arrived while paused, in arrival order. resume() drains them from the
	 * front, so they are re-sent in the same order.
	 */
	final Vector<Message> messageQueueBuffer = new Vector<Message>();
	
	/**
	 * Stops queuing and resends the buffered messages.
	 */
	public final void resume() {
		// Cleared before re-sending so that the re-sent messages are processed on delivery instead
		// of being buffered again. If pause() runs again before they are delivered, they are
		// buffered again.
		paused = false;
		while (messageQueueBuffer.size()>0) {
			Message msg = messageQueueBuffer.elementAt(0);
			messageQueueBuffer.removeElementAt(0);
			sendMessage(msg);
		}
	}
	
	public final void pause() {
		paused = true;
	}
	
	private boolean paused;
	
	/**
	 * Messges should be handled here in the real Handler. 
	 * @param message
	 */
	protected abstract void processMessage(android.os.Message message);
	
	/**
	 * The messages are queued so override to interrupt.
	 * @param message
	 * @return true if the message should be stored, false otherwise
	 */
	protected boolean storeMessage(Message message) {
		return true;
	};
	
	@Override
	public final void handleMessage(Message message) {
		// While paused, a message is either copied into the buffer or dropped, when storeMessage
		// returns false.
		if (paused) {
			if (storeMessage(message)) {
				// The Looper recycles the delivered Message after handleMessage returns, so a copy
				// is kept rather than the original.
				Message msg = new Message();
				msg.copyFrom(message);
				messageQueueBuffer.add(msg);	
			}
		} else {
			processMessage(message);
		}
	}
}

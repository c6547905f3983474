package com.nortetix.swing;

import com.nortetix.format.ByteLengthFormat;

import java.awt.EventQueue;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Model that reports the progress of reading an input stream as a
 * {@link BoundedRangeModel}. The methods of this class <em>that are inherited
 * from {@link BoundedRangeModel}</em> are mostly synchronized. The
 * {@link #setValue(int)} and
 * {@link #setRangeProperties(int, int, int, int, boolean)} methods, as well as
 * setting a minimum other than <tt>0</tt>, are ignored (a warning is logged),
 * though the {@link #setExtent(int)} method <em>can</em> be used to adjust the
 * rate of sending change notifications. The {@link #setMaximum(int)} method
 * merely <em>sets</em> the {@link BoundedRangeModel#getMaximum()} property,
 * but doesn't change the internal bookkeeping system or fire an event; it is
 * suitable for calling before anything has been read from the input stream.
 * <p/>
 * Change events are fired on the event dispatch thread approximately every
 * <em>n</em> bytes (divided by the zoom factor), where <em>n</em> is <tt>getExtent()</tt>, and not while
 * the value is adjusting.
 */
public final class InputStreamRangeModel extends FilterInputStream implements
		BoundedRangeModel {
	private static final Logger log = Logger
			.getLogger(InputStreamRangeModel.class.getName());

	private EventListenerList changeListeners = new EventListenerList();
	private boolean valueIsAdjusting;
	private int extent;
	private int maximum;
	private long position;
	private long nextUpdate;
	private int zoomFactor;
	private long startedRead = -1;

	/**
	 * Calls {@link #InputStreamRangeModel(InputStream, long)} with the given
	 * input stream and {@link InputStream#available()}.
	 * 
	 * @param in The input stream to consume
	 * @throws IOException If the input stream's {@link InputStream#available()}
	 *             method throws an exception
	 */
	public InputStreamRangeModel(InputStream in) throws IOException {
		this(in, in.available());
	}

	/**
	 * Creates a new model suitable for notifying about the progress of reading
	 * the specified input stream. If the number of bytes is greater than {@link
	 * Integer#MAX_VALUE}, it is divided by a zoom factor so that the maximum
	 * fits into an <tt>int</tt>. The initial extent is one hundredth of the
	 * maximum.
	 * 
	 * @param in The input stream to consume
	 * @param length The total number of bytes from the underlying input stream
	 *            to be consumed
	 */
	public InputStreamRangeModel(InputStream in, long length)
			throws IOException {
		super(in);
		position = 0;
		if (length > Integer.MAX_VALUE) {
			// For example, 5,000,000,000 bytes gives ceil(2.33) = 3, so the maximum becomes
			// 1,666,666,666 and fits in an int.
			zoomFactor = (int) Math.ceil(length / (double) Integer.MAX_VALUE);
			maximum = (int) (length / zoomFactor);
		} else {
			zoomFactor = 1;
			maximum = (int) length;
		}
		// Below 100 bytes the extent is 0, so nextUpdate stays 0 and every read notifies
		// listeners.
		extent = maximum / 100;
		nextUpdate = extent;

		log.finest("--> " + InputStreamRangeModel.class.getSimpleName() + " "
				+ System.identityHashCode(this)
				+ " was created");
	}

	/**
	 * Returns <tt>0</tt>.
	 * 
	 * @return <tt>0</tt>
	 */
	public int getMinimum() {
		return 0;
	}

	/**
	 * Logs a warning and ignores the call if <tt>newMinimum</tt> is not
	 * <tt>0</tt>.
	 */
	public void setMinimum(int newMinimum) {
		if (newMinimum != 0) {
			ignoreMutation();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The value set by {@link #setMaximum(int)} if it has been invoked,
	 *         otherwise the stream length divided by the zoom factor
	 */
	public synchronized int getMaximum() {
		return maximum;
	}

	/**
	 * Sets the {@link BoundedRangeModel#getMaximum()} property, <em>not</em>
	 * the internal bookkeeping system. It is not intended to be invoked after
	 * the process of reading the input stream has begun.
	 */
	public synchronized void setMaximum(int newMaximum) {
		maximum = newMaximum;
	}

	/**
	 * Returns the number of bytes read so far, divided by the zoom factor.
	 * 
	 * @return The number of bytes read, scaled to the range of this model
	 */
	public synchronized int getValue() {
		// Integer division, so with a zoom factor of 3 the value moves only once every 3 bytes.
		return (int) (position / zoomFactor);
	}

	/** This method is ignored; it only logs a warning. */
	public void setValue(int newValue) {
		ignoreMutation();
	}

	/**
	 * Sets the value of a flag which the caller can use to suppress further
	 * notifications from this model.
	 */
	public synchronized void setValueIsAdjusting(boolean b) {
		valueIsAdjusting = b;
	}

	/** Returns the flag set by {@link #setValueIsAdjusting(boolean)}. */
	public synchronized boolean getValueIsAdjusting() {
		return valueIsAdjusting;
	}

	/**
	 * Returns the number of bytes which must be read before this model fires
	 * the next {@link ChangeEvent}. Initially the extent is
	 * <tt>getMaximum() / 100</tt>.
	 */
	public synchronized int getExtent() {
		return extent;
	}

	/**
	 * Sets the number of bytes which must be read before this model fires the
	 * next {@link ChangeEvent}. It can be used to change the rate at which
	 * events are received.
	 * 
	 * @param newExtent Number of bytes read to fire an event
	 */
	public synchronized void setExtent(int newExtent) {
		extent = newExtent;
	}

	/** This method is ignored; it only logs a warning. */
	public void setRangeProperties(int value, int extent, int min, int max,
			boolean adjusting) {
		ignoreMutation();
	}

	/**
	 * Adds a change listener to this model to receive events as reading
	 * progresses.
	 */
	public synchronized void addChangeListener(ChangeListener x) {
		changeListeners.add(ChangeListener.class, x);
	}

	/**
	 * Removes a change listener from this model.
	 * 
	 * @param x A change listener to be removed from this model
	 */
	public synchronized void removeChangeListener(ChangeListener x) {
		changeListeners.remove(ChangeListener.class, x);
	}

	/**
	 * Reads 1 byte. If the underlying stream returns <tt>-1</tt>, the
	 * <tt>-1</tt> will be passed on as the return value and the position is not
	 * advanced.
	 */
	public int read() throws IOException {
		// The timer starts on the first read or skip, even a read that returns -1.
		if (startedRead == -1) {
			startedRead = System.currentTimeMillis();
		}
		int result = super.read();
		if (result != -1) {
			reposition(1);
		}
		return result;
	}

	/**
	 * Reads up to <tt>len</tt> bytes from the underlying input stream into
	 * <tt>b</tt> and advances the position by the number of bytes read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (startedRead == -1) {
			startedRead = System.currentTimeMillis();
		}
		int result = super.read(b, off, len);
		if (result != -1) {
			reposition(result);
		}
		return result;
	}

	/**
	 * Skips <tt>n</tt> bytes on the underlying stream and advances the
	 * position by the number of bytes actually skipped.
	 */
	public long skip(long n) throws IOException {
		if (startedRead == -1) {
			startedRead = System.currentTimeMillis();
		}
		long result = super.skip(n);
		// Skipped bytes count as progress, so the value still reaches the maximum when part of the
		// stream is skipped.
		reposition(result);
		return result;
	}

	/** Always returns <tt>false</tt>. */
	public boolean markSupported() {
		// A reset would rewind the underlying stream but not the position, so the progress count
		// would be wrong.
		return false;
	}

	/**
	 * Closes the underlying input stream and removes all listeners from this
	 * model.
	 */
	public void close() throws IOException {
		log.finest("<-- " + InputStreamRangeModel.class.getSimpleName() + " "
				+ System.identityHashCode(this)
				+ " was closed");
		// The listener array holds class/listener pairs. Removing from a snapshot keeps each
		// pair's index fixed while the list changes.
		Object[] list = changeListeners.getListenerList();
		Object[] listenersToRemove = new Object[list.length];
		System.arraycopy(list, 0, listenersToRemove, 0, listenersToRemove.length);
		for (int i = listenersToRemove.length - 2; i >= 0; i -= 2) {
			changeListeners.remove((Class)listenersToRemove[i], (EventListener)listenersToRemove[i + 1]);
		}
		super.close();
	}

	public synchronized int getBytesPerSecond() {
		if (startedRead == -1) {
			return 0;
		}
		long elapsed = System.currentTimeMillis() - startedRead;
		// No measurable time has passed yet
		if (elapsed <= 0) {
			return 0;
		}
		// For example, 500,000 bytes in 250 ms gives 2,000,000 bytes per second.
		return (int)(position * 1000 / elapsed);
	}

	/**
	 * Estimates the remaining reading time from the elapsed time and the
	 * portion of the stream read so far.
	 * 
	 * @return The estimated remaining time, in milliseconds, or <tt>null</tt>
	 *         if reading has not yet started
	 */
	public synchronized Long getEstimatedTimeRemaining() {
		if (startedRead == -1) {
			return null;
		}
		long now = System.currentTimeMillis();
		long elapsed = now - startedRead;
		float finishedPortion = (float) getValue() / maximum;
		// Time so far divided by the portion done gives the projected total time, and the time so
		// far is then subtracted. With nothing read yet, the float division gives infinity, which
		// the cast turns into Long.MAX_VALUE.
		return (long)(elapsed / finishedPortion) - elapsed;
	}

	private synchronized void reposition(long count) {
		position = position + count;
		// Suppressed while adjusting. Thresholds crossed during that time are not caught up in one
		// step later.
		if (!valueIsAdjusting && getValue() >= nextUpdate) {
			// This advances by only one extent per call. After a read that crosses several
			// thresholds, each following read fires again until nextUpdate passes the value.
			nextUpdate = nextUpdate + extent;

			if (changeListeners.getListenerCount() > 0) {
				// Listeners always run on the event dispatch thread. The listener list is read
				// when the task runs, not when it is queued.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						ChangeEvent event = new ChangeEvent(InputStreamRangeModel.this);
						Object[] array = changeListeners.getListenerList();
						for (int i = array.length - 2; i >= 0; i -= 2) {
							if (array[i] == ChangeListener.class) {
								((ChangeListener)array[i + 1]).stateChanged(event);
							}
						}
					}
				});
			}

			// getBytesPerSecond and getEstimatedTimeRemaining are synchronized too. This thread
			// already holds the lock, so they re-enter it without blocking.
			if (log.isLoggable(Level.FINE)) {
				log.fine("Bytes per second: " +
						new ByteLengthFormat().format(getBytesPerSecond()) +
						"; estimated time remaining: " + (getEstimatedTimeRemaining() / 1000) + " seconds (" +
						new Date(System.currentTimeMillis() + getEstimatedTimeRemaining()) + ")");

			}
		}
	}

	private void ignoreMutation() {
		log.log(Level.WARNING, "Ignored attempt to modify " + InputStreamRangeModel.class.getSimpleName());
	}
}

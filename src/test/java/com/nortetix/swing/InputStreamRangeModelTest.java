package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The progress of a stream longer than an int counts, and a skip that comes first.
 */
public class InputStreamRangeModelTest {
	/** A stream of zeros that skips as far as asked. */
	private static InputStream zeros() {
		return new InputStream() {
			public int read() {
				return 0;
			}

			public long skip(long n) {
				return n;
			}
		};
	}

	@Test
	public void longStreamsNotifyAndEstimateOnTheScaledValue() throws Exception {
		InputStreamRangeModel model = new InputStreamRangeModel(zeros(), 5000000000L);
		int[] events = new int[1];
		model.addChangeListener(e -> events[0]++);
		model.read();
		Thread.sleep(20);
		// The first threshold is one extent, 1% of the scaled maximum: 50,000,000 bytes.
		model.skip(49999999);
		model.skip(1);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(1, events[0]);
		model.skip(2450000000L);
		// Half the stream took as long as the rest should take.
		assertTrue(model.getEstimatedTimeRemaining() > 0);
	}

	@Test
	public void skipBeforeReadingLogsItsEstimate() throws Exception {
		Logger log = Logger.getLogger(InputStreamRangeModel.class.getName());
		log.setLevel(Level.FINE);
		try {
			assertEquals(10, new InputStreamRangeModel(zeros(), 100).skip(10));
		}
		finally {
			log.setLevel(null);
		}
	}
}

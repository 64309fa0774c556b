package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.BatchController;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.batchframework.util.Validate;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Decorator for reader queues that suspends read processing when free heap memory
 * drops below a configured threshold and resumes once enough memory is free again
 */
public class MemoryLimitedReaderQueueDecorator implements IQueue {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +

			"(c) Copyright Example Corp. 2003, 2011\n" +

			"US Government Users Restricted Rights - Use, duplication or " +

			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(MemoryLimitedReaderQueueDecorator.class);
    private static final String SUSPEND_DURATION_KEY = "suspendDuration";
    private static final String SUSPEND_KEY = "suspendReadOnMemory";
    private static final String RESUME_KEY = "resumeReadOnMemory";
    private IQueue wrappedQueue;
    private int suspendDuration;
    private long suspendIfFree;
    private long resumeIfFree;
    /**
     * checkMemory gates the suspend logic in remove(). It is set by a successful open() and by
     * add(), and cleared by clear() and close(). Clearing it also ends a suspension at its next
     * check.
     */
    private volatile boolean checkMemory;

    public MemoryLimitedReaderQueueDecorator(IQueue wrappedQueue) {
        this.wrappedQueue = wrappedQueue;
        checkMemory = false;
    }

    /**
     * Add a message to the end of the queue
     *
     * @param msg The message to be added.
     */
    public void add(IMessage msg) throws QueueException {
        wrappedQueue.add(msg);
        checkMemory = true;
    }

    /**
     * To flush the queue
     */
    public void clear() {
        wrappedQueue.clear();
        checkMemory = false;
    }

    /**
     * Close and flush the buffers of the stream before actually closing it
     */
    public void close() throws QueueException {
        wrappedQueue.close();
        checkMemory = false;
    }

    /**
     * whether or not the queue is empty
     */
    public boolean isEmpty() {
        return wrappedQueue.isEmpty();
    }

    /**
     * Acceses a given url : could be a newly created a new file
     *
     * @param urlPath Path and name of the file
     * @return boolean Whether the operation was successful or not
     */
    public boolean open(String urlPath) throws QueueException {
        boolean result = wrappedQueue.open(urlPath);
        if (result) {
            MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
            long maxMemory = memBean.getHeapMemoryUsage().getMax();
            int suspendPercent;
            int resumePercent;
            try {
                suspendDuration = BatchProperties.getIntProperty(null, SUSPEND_DURATION_KEY);
                suspendPercent = BatchProperties.getIntProperty(null, SUSPEND_KEY);
                resumePercent = BatchProperties.getIntProperty(null, RESUME_KEY);
                // These checks enforce 0 <= suspend <= resume <= 100 percent. The resume threshold
                // is therefore never below the suspend threshold, so the wait in remove() has a
                // point at which it can end.
                Validate.checkMinimum(null, SUSPEND_KEY, suspendPercent, 0);
                Validate.checkMinimum(null, RESUME_KEY, resumePercent, suspendPercent);
                Validate.checkMaximum(null, RESUME_KEY, resumePercent, 100);
            } catch (Exception ex) {
                // Any lookup or validation failure is reported as a QueueException. The wrapped
                // queue stays open.
                throw new QueueException(ex);
            }
            // Thresholds are absolute byte counts taken from the maximum heap. Example: a 1000 MB
            // max with suspendReadOnMemory=10 and resumeReadOnMemory=20 gives suspendIfFree=100 MB
            // and resumeIfFree=200 MB. The gap between them stops reading from pausing and
            // resuming on every message.
            suspendIfFree = (maxMemory * suspendPercent) / 100;
            resumeIfFree = (maxMemory * resumePercent) / 100;
            checkMemory = true;
        }
        return result;
    }

    /**
     * Remove the next message in the queue
     *
     * @return BatchMessage The message read
     */
    public IMessage remove() throws QueueException {
        // The message is taken before memory is checked. A suspension therefore delays returning a
        // message already removed from the wrapped queue.
        IMessage msg = wrappedQueue.remove();
        Runtime rt = Runtime.getRuntime();
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage mu = memBean.getHeapMemoryUsage();
        // Free memory is measured against the maximum heap, the same base used for the thresholds.
        long freeMemory = mu.getMax() - mu.getUsed();
        if (freeMemory < suspendIfFree && checkMemory) {

            long suspendStart = System.currentTimeMillis();
            //we suspend
            if (logger.isFineEnabled()) logger.fine("suspending reader due to low memory");
            int retries = 0;
            //test again after sleeping - resume if overall free memory has reached resumeIfFree, checkMemory is reset to false or the controller is shutting down
            while (freeMemory < resumeIfFree && checkMemory && !BatchController.getController().isShuttingDown()) {
                try {
                    // An interrupt only cuts the current sleep short. The loop keeps going until
                    // one of its conditions ends it.
                    Thread.sleep(suspendDuration);
                }
                catch (InterruptedException ex) {
                }
                retries++;
                //collect garbage every 5 retries
                if (retries % 5 == 0) {
                    // With a suspendDuration of 1000 ms, this requests a collection about every 5
                    // s of suspension.
                    rt.gc();
                }

                //re-check memory according to resumeIfFree threshold
                mu = memBean.getHeapMemoryUsage();
                freeMemory = mu.getMax() - mu.getUsed();
                if (logger.isFineEnabled())
                    logger.fine("free memory is " + freeMemory);
            }
            // The pause is logged in whole seconds, so pauses under 1 s show as 0.
            long totalSuspendDuration = System.currentTimeMillis() - suspendStart;
            if (logger.isFineEnabled())
                logger.fine("resuming reader - memory OK (paused " + ((totalSuspendDuration / 1000)) + " s)");

        }
        return msg;
    }

    /**
     * Returns the number of message in the queue
     *
     * @return number of messages in the wrapped queue
     */
    public int size() {
        return wrappedQueue.size();
    }
}

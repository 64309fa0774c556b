package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.queue.TaskBasedEntitySearcherQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Decorator for reader queues that retrieves a block of records from the wrapped queue,
 * randomizes them and then returns them as requested until the block is empty
 */
public class RandomizingReaderQueueDecorator implements IQueue {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +

			"(c) Copyright Example Corp. 2003, 2011\n" +

			"US Government Users Restricted Rights - Use, duplication or " +

			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private IQueue wrappedQueue;
    private Queue<IMessage> cache;
    private int randomizedWindowSize;
    private int originalSize;
    private int removedCount;
    /**
     * The window is adjusted only when the wrapped queue is a TaskBasedEntitySearcherQueue. The
     * last block is then sized to what remains of the estimated volume.
     */
    private boolean adjustTaskWindowSizeFlag;


    public RandomizingReaderQueueDecorator(IQueue wrappedQueue, int randomizedWindowSize) {
        this.wrappedQueue = wrappedQueue;
        this.randomizedWindowSize = randomizedWindowSize;
        // originalSize keeps the configured window so it can be restored after a shortened last
        // block.
        this.originalSize = randomizedWindowSize;
        this.adjustTaskWindowSizeFlag = (wrappedQueue instanceof TaskBasedEntitySearcherQueue);

        // holds the current shuffled block of messages
        cache = new LinkedBlockingQueue<IMessage>();
    }

    /**
     * Add a message to the end of the queue
     *
     * @param msg The message to be added.
     */
    public void add(IMessage msg) throws QueueException {
        wrappedQueue.add(msg);
    }

    /**
     * To flush the queue
     */
    public void clear() {
        wrappedQueue.clear();
        cache.clear();
    }

    /**
     * Close and flush the buffers of the stream before actually closing it
     */
    public void close() throws QueueException {
        wrappedQueue.close();
        cache.clear();
    }

    /**
     * whether or not the queue is empty
     */
    public boolean isEmpty() {
        // The queue is empty only when both the shuffled block and the wrapped queue are drained.
        return (cache.isEmpty() && wrappedQueue.isEmpty());
    }

    /**
     * Acceses a given url : could be a newly created a new file
     *
     * @param urlPath Path and name of the file
     * @return boolean Whether the operation was successful or not
     */
    public boolean open(String urlPath) throws QueueException {
        cache.clear();
        return wrappedQueue.open(urlPath);
    }

    /**
     * Remove the next message in the queue
     *
     * @return BatchMessage The message read
     */
    public IMessage remove() throws QueueException {
        if (cache.isEmpty()) {
            List<IMessage> buf = new ArrayList<IMessage>(randomizedWindowSize);
            // transfer messages to a temp buffer
            for (int i = 0; i < randomizedWindowSize && !wrappedQueue.isEmpty(); i++) {
                IMessage msg = wrappedQueue.remove();
                if (msg != null) buf.add(msg);

                if (adjustTaskWindowSizeFlag) {
                    removedCount++;
                    adjustRandomWindowSize(removedCount);
                }
            }
            // randomize the messages
            Collections.shuffle(buf);
            // add them to the cache
            cache.addAll(buf);
        }
        //check whether to adjust the randomizedWindowSize or not
        if (adjustTaskWindowSizeFlag &&  removedCount == (int) QueueContext.statistics.getEstimatedVolume()){
            // When the removed count reaches the estimated volume, the batch is complete. The
            // counter and the window are reset for the next batch.
            removedCount = 0;
            if (randomizedWindowSize != originalSize){
                randomizedWindowSize = originalSize;
            }
        }

        // An empty cache after a refill means the wrapped queue had nothing left, so null is
        // returned rather than an exception.
        if (cache.size() > 0) {
            return cache.remove();
        } else {
            return null;
        }
    }

    /**
     * Use the estimated count from the statistics to adjust the randomizedWindowSize
     * @param removedCount number of messages removed from the wrapped queue so far
     */
    private void adjustRandomWindowSize(int removedCount){
        // Example: originalSize 100 and an estimated volume of 250. After 200 removals (100 * (250
        // / 100)), the window drops to 50, so the last block holds only the remaining records. An
        // estimate of 30, below the window, sets the window to 30 at once. An estimate of 0 leaves
        // the window unchanged.
        int estimatedCount = (int) QueueContext.statistics.getEstimatedVolume();
        //determine if the tasks being processed are the last window of the whole batch
        if(randomizedWindowSize>estimatedCount && estimatedCount !=0){
            randomizedWindowSize = estimatedCount;
        }else if(!((estimatedCount % originalSize) == 0 )){
            if (removedCount == (originalSize * (estimatedCount / originalSize)))
                randomizedWindowSize = estimatedCount % originalSize;
        }
    }

    /**
     * Returns the number of message in the queue
     *
     * @return number of cached messages plus messages in the wrapped queue
     */
    public int size() {
        return cache.size() + wrappedQueue.size();
    }


    /**
     * Used for resizing the window size of the randomized reader
     *
     * @param size The size to change the window size to.
     */
    public void setRandomizedWindowSize(int size) {
        // This sets both the current and the original window, so a later batch reset returns to
        // this size.
        this.randomizedWindowSize = size;
        this.originalSize = size;
    }
}

/*
 * Checks, inside the test JVM itself, the calls other code makes directly: the FIFO queue's order
 * and its behaviour when empty, the waits QueuePrimer offers, ConsumerFactory's lookup by class
 * name, and the shared logger sent through log4j. The primer tests drive the primer from helper
 * threads that sleep about 200 ms first. That way a waiter is already blocked before the add,
 * remove or shutdown that should release it. The tests below treat the primer's last constructor
 * argument as a wait limit in milliseconds, with 0 meaning no limit.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.batchframework.consumers.ConsumerFactory;
import com.dalmeto.batchframework.consumers.ProxyConsumer;
import com.dalmeto.batchframework.exception.ConsumerException;
import com.dalmeto.batchframework.logging.LoggingFactory;
import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.batchframework.queue.FIFOQueue;

import java.io.StringWriter;
import java.util.NoSuchElementException;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** Job 17: the calls other programs make. */
public class CallsTest {

    /**
     * Only the ID is set, because every check here compares IDs and none reads the content.
     */
    static BatchMessage message(int id) {
        BatchMessage msg = new BatchMessage();
        msg.setMessageID(Integer.valueOf(id));
        return msg;
    }

    @Test
    public void fifoQueueGivesMessagesBackInOrder() throws Exception {
        FIFOQueue queue = new FIFOQueue();
        queue.add(message(1));
        queue.add(message(2));
        assertEquals(2, queue.size());
        assertEquals(1, queue.remove().getMessageID());
        assertEquals(2, queue.remove().getMessageID());
        assertTrue(queue.isEmpty());
        // Removing from an empty queue must throw NoSuchElementException rather than return null.
        try {
            queue.remove();
            fail("an empty queue gave a message");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void primerWaitsUntilPrimedThenUntilEmpty() throws Exception {
        final QueuePrimer primer = new QueuePrimer("primer", new FIFOQueue(), 2, 5000);
        Thread producer = new Thread() {
            public void run() {
                try {
                    // The delay lets the main thread block in waitUntilPrimed before the first
                    // add, and the second add reaches the count of 2 that releases it.
                    Thread.sleep(200);
                    primer.add(message(1));
                    primer.add(message(2));
                    Thread.sleep(200);
                    // Draining both messages is what releases waitUntilEmpty, which is expected to
                    // return 0 once they are gone.
                    primer.remove();
                    primer.remove();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        producer.start();
        assertTrue(primer.waitUntilPrimed());
        assertEquals(0, primer.waitUntilEmpty());
        producer.join();
    }

    /**
     * Starts a daemon thread that blocks until the primer is empty or until it holds at least 2
     * messages, then sleeps 200 ms so the thread is likely blocked before the caller acts.
     * Exceptions are rethrown unchecked, so they end only the waiter thread, and the daemon flag
     * keeps a waiter that never wakes from holding up the JVM.
     */
    static Thread waiting(final QueuePrimer primer, final boolean untilEmpty) throws Exception {
        Thread waiter = new Thread() {
            public void run() {
                try {
                    if (untilEmpty) {
                        primer.waitUntilEmpty();
                    } else {
                        primer.waitUntilAtLeast(2, 0);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        waiter.setDaemon(true);
        waiter.start();
        Thread.sleep(200);
        return waiter;
    }

    @Test
    public void primerWithoutTimeoutWakesWhenPrimedOrShutDown() throws Exception {
        QueuePrimer primer = new QueuePrimer("primer", new FIFOQueue(), 2, 0);
        // This first message is never removed, so the empty waiter started next has nothing that
        // can release it.
        primer.add(message(1));
        Thread emptyWaiter = waiting(primer, true);
        Thread primeWaiter = waiting(primer, false);
        // The second message reaches the count of 2 and must wake the prime waiter within a
        // second.
        primer.add(message(2));
        primeWaiter.join(1000);
        assertFalse("the waiter for the prime missed the add", primeWaiter.isAlive());

        // A fresh primer with nothing added, so only the shutdown can release this waiter.
        primer = new QueuePrimer("primer", new FIFOQueue(), 2, 0);
        primeWaiter = waiting(primer, false);
        primer.shutdown();
        primeWaiter.join(1000);
        assertFalse("the waiter for the prime missed the shutdown", primeWaiter.isAlive());
        // The first primer still holds both its messages, so its empty waiter must still be
        // blocked.
        assertTrue(emptyWaiter.isAlive());
    }

    @Test
    public void primerGivesUpAtItsTimeout() throws Exception {
        // Nothing is ever added, so the count of 1 is never reached and the call returns false
        // only after the 300 ms limit.
        QueuePrimer primer = new QueuePrimer("primer", new FIFOQueue(), 1, 300);
        long start = System.currentTimeMillis();
        assertFalse(primer.waitUntilPrimed());
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void consumerFactoryCreatesTheNamedClass() throws Exception {
        // The first argument becomes the prefix of the error message, as in "Submitter: class
        // no.such.Consumer was not found" below.
        assertTrue(ConsumerFactory.createConsumer("Submitter", ProxyConsumer.class.getName()) instanceof ProxyConsumer);
        try {
            ConsumerFactory.createConsumer("Submitter", "no.such.Consumer");
            fail("an unknown class gave a consumer");
        } catch (ConsumerException e) {
            assertEquals("Submitter: class no.such.Consumer was not found", e.getMessage());
        }
    }

    @Test
    public void loggingFactoryLogsThroughLog4j() throws Exception {
        StringWriter written = new StringWriter();
        // With SimpleLayout, the appender on the root logger captures each event as "LEVEL -
        // message" on its own line.
        org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), written));
        // Every call must return the same logger instance.
        assertSame(LoggingFactory.getLogger(), LoggingFactory.getLogger());
        LoggingFactory.getLogger().warning("disk low", new Exception("90% used"));
        // A warning with a throwable is expected to log its text and then the exception's message,
        // both at WARN. Carriage returns are dropped so the check holds with any line separator.
        assertEquals("WARN - disk low\nWARN - 90% used\n", written.toString().replace("\r", ""));
    }
}

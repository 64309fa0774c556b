package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IQueue;

/**
 * Factory for queue-like (Readers or Writers) objects
 */
public final class QueueFactory {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +
      "(c) Copyright Example Corp. 2003, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or " +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * logger for debugging and error tracking.
     */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(QueueFactory.class);

    /**
     * This is a static factory only and cannot be instantiated.
     */
    private QueueFactory() {
        super();
    }

    /**
     * Instantiates the corresponding class
     *
     * @param name The queue name
     * @param clazzName The queue class
     * @return IQueue The queue object
     */
    public static IQueue createQueue(String name, String clazzName) throws QueueException {
        IQueue queue = null;
        try {
            // The class must be loadable here and have an accessible no-argument constructor. Each
            // reflection failure is wrapped in QueueException. A class that does not implement
            // IQueue fails the cast with ClassCastException, which is not wrapped.
            Class clazz = Class.forName(clazzName);
            queue = (IQueue) clazz.newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new QueueException(cnfe);
        }
        catch (InstantiationException ie) {
            throw new QueueException(ie);
        }
        catch (IllegalAccessException iae) {
            throw new QueueException(iae);
        }
        return queue;
    }
}

package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.interfaces.IConsumer;
import com.dalmeto.batchframework.interfaces.IExceptionListener;
import com.dalmeto.batchframework.interfaces.IMessage;

/**
 * This class is base consumer class with the basic input and output functionality for consuming message.
 * 
 */
public class Consumer implements IConsumer {
	
	/** The copyright statement. */
	public final static String copyright = 
        "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final IDWLLogger logger =  DWLLoggerManager.getLogger(Consumer.class);
    /**
     * The listener to alert others when an exception has occured.
     */
    private IExceptionListener _exceptionListener = null;
    /**
     * The consumer's name.
     */
    private static final String _name = "General Consumer";
    
    /**
     * Gets the consumer's name.
     * 
     * @return Consumer name
     */
    public String getName() {
        // The name is a private static field, so subclasses must override getName() to report
        // their own name. Redeclaring the field has no effect here.
        return _name;
    }
    
    /**
     * Sub-classes over-ride this method to consume the message and perform operations.
     * 
     * @param msg
     *            The message to consume
     * @return message The output of the consumer
     * @throws Exception
     *             if an exception occurred in the consuming of the message
     */
    @Override
    public IMessage consume(IMessage msg) throws Exception {
        // The guard skips building the log string when fine logging is off. msg is only
        // dereferenced here, so a null msg fails only when fine logging is enabled.
        if (logger.isFineEnabled()) {
            logger.fine(getName() + " >>> " + msg.getMessageID());
        }
        // The same message instance is returned unchanged, which makes this a pass-through
        // consumer.
        return msg;
    }
    
    /**
     * Sets the exception listener for this consumer.
     * 
     * @param exceptionListener
     *            The listener
     */
    @Override
    public void setExceptionListener(IExceptionListener exceptionListener) {
        _exceptionListener = exceptionListener;
    }
    
    /**
     * The exception listener has been called with the input parameters.
     * This is method is here to help reduce lines in the consume method in the derived classes.
     * 
     * @param ex
     *            the exception to report
     * @param workerName
     *            name of the worker that is reporting the exception
     * @param messageID
     *            the message key
     * @return If the listener replied it can stop processing
     */
    protected boolean sendExceptionOccurred(Exception ex, String workerName, Object messageID) {
        // With no listener, the stack trace goes to standard error and false is returned. Callers
        // such as ParseAndExecuteConsumer then stop the current message without rethrowing.
        if (_exceptionListener == null) {
            ex.printStackTrace();
            return false;
        } else {
            return _exceptionListener.exceptionOccurred(ex, workerName, messageID);
        }
    }
}

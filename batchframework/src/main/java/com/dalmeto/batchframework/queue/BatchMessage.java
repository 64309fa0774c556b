package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.interfaces.IMessage;

/**
 * This class is the actual container for the messages passed to the consumers
 */
public class BatchMessage implements IMessage {
	public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";
    
    /** the record's id */
    private Object seqNumber;

    /** the record's origin, i.e. exact line from input file */
    private Object origin;
    
    /** the record's content */
    private Object content;

    /**
     * A new message starts valid and not completed, so FileWriterQueue only counts it until one of
     * these flags changes.
     */
    private boolean valid = true;
    private boolean completed = false;
    
    /**
     *  Set ID of record
     */
    public void setMessageID(Object num) {
        // The ID is whatever the producer sets. FileReaderQueue uses the zero-based Integer line
        // index, for example 0 for the first line.
        seqNumber = num;
    }
    
    /**
     *  Retrieve ID of message
     */
    public Object getMessageID() {
        return seqNumber;
    }

    /**
     *  Get content of message
     */
    public Object getMessageContent() {
        return content;
    }
    
    /** 
     *  Set content of message
     */
    public void setMessageContent(Object msg) {
        content = msg;
    }

    /**
     *  Retrieve Origin (exact line from input file) of the message
     */
    public Object getMessageOrigin() {
        return origin;
    }
    
    /**
     *  Set Origin of message
     */	
    public void setMessageOrigin(Object msg) {
        // Origin is kept apart from content, so the raw input line survives when a consumer
        // replaces the content.
        origin = msg;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }


    public boolean isValid() {
        return valid;
    }

    public void setCompleted(boolean comp) {
        completed = comp;
    }


    public boolean isCompleted() {
        return completed;
    }

}

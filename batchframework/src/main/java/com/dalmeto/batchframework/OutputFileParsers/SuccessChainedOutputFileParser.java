package com.dalmeto.batchframework.OutputFileParsers;

import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.interfaces.IOutputFileParser;
import com.dalmeto.batchframework.queue.BatchMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class is specifically created so that the Success File produced as an output
 *  of a run in Chained Writer(Successful Records File) can be parsed by the BatchController
 *   and thus the Retry can be done. The Format of the Success File is the same wrt. that
 *    of the other 2 Writers' Output File. But since it has been set differently for Success 
 *    Messages hence a separate parser for that to use the getMessages 
 *    to get the messageIds Back from the batchController.
 */
public class SuccessChainedOutputFileParser implements IOutputFileParser {
	
    public static final String copyright = ""
        + "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2011\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication or disclosure restricted by "
        + "GSA ADP Schedule Contract with IBM Corp.";
    /**
     * This is the property key for the file encoding, not a class name.
     */
    private static final String CLASSNAME= "com.dalmeto.batchframework.OutputFileParsers.SuccessChainedOutputFileParser.encoding";

    private String successOutputFormat = "Message ID: ";
    /**
     * Reads each line of the File, and creates a BatchMessage for each MessageID that is Read.  
     *  
     * @param url of the SuccessFile
     */
    @Override
    public Vector<BatchMessage> getMessages(String url) throws Exception {
        Vector<BatchMessage> batchMessages = new Vector<BatchMessage>();
        // A local copy, so a second call on this parser does not add the date pattern again.
        String successOutputFormat = this.successOutputFormat;
    	if (((String) (BatchProperties.getPropertyGroup("Writer").get("includeTimestamp"))).equalsIgnoreCase("true")){
	    	String dateFormat = (String)(BatchProperties.getPropertyGroup("Writer").get("DateFormat"));
	    	// The prefix length assumes a written timestamp has exactly as many characters as its
	    	// pattern. For example, "yyyy-MM-dd" plus ", Message ID: " gives a 24-character
	    	// prefix.
	    	successOutputFormat = dateFormat + ", " + successOutputFormat;
    	}
    	// A blank setting falls back to file.encoding, while a missing one gives null.
    	String encoding = BatchProperties.getEncoding(CLASSNAME);
    	FileInputStream in = new FileInputStream(url);
    	BufferedReader bReader;
    	try {
    		bReader = new BufferedReader(new InputStreamReader(in, encoding));
    	} catch (Exception e) {
    		// Without a reader the opened file is closed here.
    		in.close();
    		throw e;
    	}
        try {
            String eachLine;
            while ((eachLine = bReader.readLine())!=null) {
                // Every line, blank ones included, must be at least as long as the prefix or
                // substring throws.
                String processedMsgId = eachLine.substring(successOutputFormat.length());
                BatchMessage batchMessage =new BatchMessage();
                // The remainder is not trimmed. It must be a bare integer, or
                // NumberFormatException ends the parse.
                batchMessage.setMessageID(new Integer(processedMsgId));
                batchMessages.add(batchMessage);
            }
        } finally {
            bReader.close();
        }
        return batchMessages;
    }
}

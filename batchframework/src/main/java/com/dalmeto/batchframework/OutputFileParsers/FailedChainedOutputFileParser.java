package com.dalmeto.batchframework.OutputFileParsers;

import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.interfaces.IOutputFileParser;
import com.dalmeto.batchframework.queue.BatchMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is specifically created so that the Error File produced as an output
 *  of a run in Chained Writer(Failed Records File) can be parsed by the BatchController
 *   and thus the Retry can be done. The Format of the Error File is the same wrt. that
 *    of the other 2 Writers' Output File. But since it has been set differently for Failed 
 *    Messages hence a separate parser for that to use the getMessages 
 *    to get the messageIds Back from the batchController.
 */
public class FailedChainedOutputFileParser implements IOutputFileParser {
    public static final String copyright = ""
        + "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2011\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication or disclosure restricted by "
        + "GSA ADP Schedule Contract with IBM Corp.";
    
    private BatchMessage newBatchMessage;
    /**
     * Fields per record without a timestamp: message ID, content and origin. getMessages adds the
     * number of fields the timestamp spans.
     */
    private int noOfCommasinFormat = 3;

    /**
     * Reads the File, creates a Stringtokenizer out of it, and the tokens based on the format
     *  of the File.  
     *  
     * @param url of the ErrorFile
     */
    @Override
    public Vector<BatchMessage> getMessages(String url) throws Exception {
        Vector<BatchMessage> batchMessages = new Vector<BatchMessage>();
        String entireFileAsString = readFileAsString(url);
        String txToken = (String) (BatchProperties.getPropertyGroup("ParseAndExecConfiguration").get("TxTokens"));
        if ( (txToken == null) || (txToken.trim().equals("")) ){
            txToken = "TCRMService"; //Defaulting to TCRMService Incase the property is not there in the Property File
        }
        String dateFormat = null;
        if (((String) (BatchProperties.getPropertyGroup("Writer").get("includeTimestamp"))).equalsIgnoreCase("true")){
        	dateFormat = (String)(BatchProperties.getPropertyGroup("Writer").get("DateFormat"));
        }
        // Counts the comma-separated pieces of the date pattern, which is the number of fields one
        // written timestamp spans. "yyyy-MM-dd" counts 1 and "yyyy-MM-dd, HH:mm" counts 2.
        int noOfCommasInDate = 0;
        if (dateFormat!=null) {
        	StringTokenizer chain = new StringTokenizer(dateFormat,",");
        	while (chain.hasMoreTokens()){
	        	chain.nextToken();
	        	noOfCommasInDate++;
        	}
        }
	    // replaceAll reads TxTokens as a regular expression, so characters with a regex meaning
	    // change what matches.
	    String closingTag = "</".concat(txToken).concat(">");
		//Adding the "," after the </TxToken>
        String modifiedString = entireFileAsString.replaceAll(closingTag, closingTag + ",");
        // The added comma forces a token break right after the XML. StringTokenizer treats
        // consecutive commas as one delimiter and never returns empty tokens, so a comma already
        // there adds no field.
        StringTokenizer chain = new StringTokenizer(modifiedString,",");
        int tokenNum = 0;
        // A local sum, so a second call on this parser does not add the date fields again.
        int noOfCommasinFormat = this.noOfCommasinFormat + noOfCommasInDate;
        while (chain.hasMoreTokens()){
            String token = chain.nextToken();
            if (StringUtils.isNonBlank(token)) {
	            // Timestamp fields take the leading positions and are ignored. With a 2-piece date
	            // a record has 5 fields: positions 0-1 are the date, 2 the ID, 3 the content and 4
	            // the origin.
	            int tokenPosition= tokenNum % noOfCommasinFormat;
	            BatchMessage msg = getNewBatchMessage(tokenPosition);
	            if (tokenPosition == (noOfCommasinFormat - 3)) {
	                token=token.trim();
	                // The ID must be an integer after trimming, or NumberFormatException ends the
	                // parse.
	                msg.setMessageID(new Integer(token));
	            } else if (tokenPosition == (noOfCommasinFormat - 2)) {
	                msg.setMessageContent(token);
		            /* Incase if the ResultCode of this Batch Message was fatal, then
		                setting validity to false */
			        if (token.contains("<ResultCode>FATAL</ResultCode>")) {
			            msg.setValid(false);
			        }
	            } else if (tokenPosition == (noOfCommasinFormat - 1)){
	                msg.setMessageOrigin(token);
	                // A record is kept only once its origin arrives, so a partial record at the
	                // end of the file is dropped.
	                batchMessages.add(msg);
	            }
            }
            // This advances for blank tokens too, so a blank token still uses up a field position.
            tokenNum++;
        }
        return batchMessages;
    }
	
    /**
     * 
     * @param filePath full path along with the file name of the file and extension
     * @throws java.io.IOException In case the file does not exist
     */
    private static String readFileAsString(String filePath) throws IOException {
        // The buffer is sized from the file length at call time, and the bytes are decoded with
        // the platform default charset.
        byte[] buffer = new byte[(int) new File(filePath).length()];
        FileInputStream f = new FileInputStream(filePath);
        try {
            f.read(buffer);
        } finally {
            f.close();
        }
        return new String(buffer);
    }
    
    /**
     * Only position 0 creates a message. Other positions return the message being built, which is
     * null until a position-0 token has been seen.
     */
    private BatchMessage getNewBatchMessage(int tokenPosition) {
        if (tokenPosition == 0){
            newBatchMessage = new BatchMessage();
        }
        return newBatchMessage;
    }
 }

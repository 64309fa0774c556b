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
 * This class is specifically created so that the Output File produced as an input
 *  of a run in Batch Mode of BatchController can be parsed by the BatchController
 *   and thus the Retry can be done.
 */
public class FileWriterOutputFileParser implements IOutputFileParser {
    public static final String copyright = ""
        + "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2011\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication or disclosure restricted by "
        + "GSA ADP Schedule Contract with IBM Corp.";
    
    private BatchMessage newBatchMessage;
    /**
     * Fields per record without a timestamp: message ID, origin and content. getMessages adds the
     * number of fields the timestamp spans.
     */
    private int noOfCommasinFormat = 3;

    /**
     * 
     * Reads the File, creates a Stringtokenizer out of it, and the tokens based on the format
     *  of the File.  
     * @param url of the Output File
     */
    @Override
    public Vector<BatchMessage> getMessages(String url) throws Exception
    {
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
        // timestamp spans. "yyyy-MM-dd" counts 1 and "yyyy-MM-dd, HH:mm" counts 2.
        int noOfCommasInDate = 0;
        if (dateFormat!=null) {
        	StringTokenizer chain = new StringTokenizer(dateFormat,",");
        	while (chain.hasMoreTokens()){
	        	chain.nextToken();
	        	noOfCommasInDate++;
        	}
        }
	    // replaceAll reads TxTokens as a regular expression.
	    String closingTag = "</".concat(txToken).concat(">");
		//Adding the "," after the </TxToken>
        String modifiedString = entireFileAsString.replaceAll(closingTag, closingTag + ",");
        // The added comma ends the content token at the closing tag. StringTokenizer merges
        // consecutive commas and never returns empty tokens.
        StringTokenizer chain = new StringTokenizer(modifiedString,",");
        int tokenNum = 0;
        // A local sum, so a second call on this parser does not add the date fields again.
        int noOfCommasinFormat = this.noOfCommasinFormat + noOfCommasInDate;
        while (chain.hasMoreTokens()){
	            String token = chain.nextToken();
	            if (StringUtils.isNonBlank(token)) {
		            // Leading positions are timestamp fields and are skipped. With a 1-piece date
		            // a record has 4 fields: 0 is the date, 1 the ID, 2 the origin and 3 the
		            // content.
		            int tokenPosition= tokenNum % noOfCommasinFormat;
		            BatchMessage msg = getNewBatchMessage(tokenPosition);
		            if (tokenPosition == (noOfCommasinFormat - 3)) {
		                token=token.trim();
		                // A non-integer ID throws NumberFormatException and ends the parse.
		                msg.setMessageID(new Integer(token));
		            } else if (tokenPosition == (noOfCommasinFormat - 2)) {
		                msg.setMessageOrigin(token);
		            } else if (tokenPosition == (noOfCommasinFormat - 1)){
		                msg.setMessageContent(token);
		                /* Incase if the ResultCode of this Batch Message was fatal, then
		                setting validity to false */
				        if (token.contains("<ResultCode>FATAL</ResultCode>")) {
				            msg.setValid(false);
				        }
		                // The message is added only after the content, which is the last field, so
		                // a partial record at the end is dropped.
		                batchMessages.add(msg);
		            }
	            }
	            // This advances for blank tokens too, so they still occupy a field position.
	            tokenNum++;
        }
        return batchMessages;
    }
	
    /**
     * 
     * @param filePath full path along with the file name of the file and extension
     * @throws java.io.IOException In case the file does not exist
     */
    private static String readFileAsString(String filePath) throws java.io.IOException{
        // The bytes are decoded with the platform default charset, not a configured encoding.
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
     * Position 0 starts a new message, and later positions keep filling it. The result is null
     * until a position-0 token has been seen.
     */
    private BatchMessage getNewBatchMessage(int tokenPosition) {
        if (tokenPosition == 0){
            newBatchMessage = new BatchMessage();
        }
        return newBatchMessage;
    }
 }

package com.ibm.mdm.batchframework.bulkprocessing.dao;

import com.dalmeto.base.util.DWLFunctionUtils;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Stack;

public class ResultSetFileWriter {
    
    public static final String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright IBM Corp. 2010\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private File file;
    private Writer output;
    
    /**
     * The file is named taskName_taskId, relative to the working directory, and an existing file
     * of that name is overwritten.
     */
    public ResultSetFileWriter(Task task) throws Exception {
        String fileName = task.getTaskName() + "_" + task.getTaskId();
        file = new File(fileName);
        output = new BufferedWriter(new FileWriter(file));
    }

    private Stack<String> searchResults = new Stack<String>();
    private static final String PROPERTY_RANDOMIZED_WINDOW_SIZE = "randomizedWindowSize";
    
    /**
     * A missing or empty property gives 0, which turns shuffling off. Lookup errors are only
     * logged.
     */
    private int getRandomizedWindowSize() {
    	String strRandomizedWindowSize = null;
    	try {
    		strRandomizedWindowSize = BatchProperties
    				.getProperty(PROPERTY_RANDOMIZED_WINDOW_SIZE);
    	} catch (Exception e) {
    		QueueContext.activityLogger.warn(e);
    	}
    	
    	if(DWLFunctionUtils.isEmpty(strRandomizedWindowSize))
    		return 0;
    	else
    		return DWLFunctionUtils.getIntegerFromString(strRandomizedWindowSize);
    }
    
    /**
     * Returns the key column of the next row, or null once the rows are used up. With a window
     * size above 1, rows are read in batches of that size and each batch is shuffled. Order is
     * only randomized within a window: with size 3, rows 1..7 come out as a permutation of 1-3,
     * then of 4-6, then row 7.
     */
    private String getCachedItem(ResultSet rs, String key) throws SQLException {
    	
    	if(this.searchResults.size() == 0) { // Attempt to load the stack with values
	    	int size = getRandomizedWindowSize();
	    	if(size <= 1) { // no shuffling window needed
	        	if(rs.next()) {
	        		return rs.getString(key);
	        	}
	        	return null;
	    	}
	
	    	// Shuffling window needs to be set up & loaded
	    	if (rs.isClosed()) // no more items available
	    		return null;
	    	
	    	// The result set is closed below when it runs dry, so the isClosed check above stops
	    	// reading after the last partial window.
	    	searchResults.clear();
	    	for(int idx=0; idx<size; idx++) {
	    		if(!rs.next()) {
	    			rs.close();
	    			break;
	    		}
	    		searchResults.add( rs.getString(key) );
	    	}
	    	if(searchResults.size() > 1)
	    		Collections.shuffle(searchResults);
    	}
    	
    	if(searchResults.size() == 0)
    		return null;
    	return this.searchResults.pop();
    }
    
    /**
     * 
     * Writes the values of the key column from the input result set to a file
     * 
     * @param rs - the result set to read
     * @param key - the name of the key in the result set
     * @return the file containing the written values
     * @throws Exception
     */
    public File writeToFile(ResultSet rs, String key) throws Exception {
        try {
            
            // iterate through the result set
            // put elements in the file
            
        	String item;
            // Each value goes on its own line. The loop ends at the first null from getCachedItem.
            while(null != (item = getCachedItem(rs, key))) {
                output.write(item + "\n");
            }
        }catch (Exception e) {    
            output.close();
            throw e;
        }
        // Closing flushes the buffered writer, so the file is complete only after this.
        output.close();
        return file;
    }
}

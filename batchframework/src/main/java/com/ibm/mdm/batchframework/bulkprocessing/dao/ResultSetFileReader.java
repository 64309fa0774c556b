/*
 * Reads a file line by line through a BufferedReader stacked on the file stream, closing the
 * readers once the end of the file is reached.
 */
package com.ibm.mdm.batchframework.bulkprocessing.dao;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResultSetFileReader {
    
    public static final String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright IBM Corp. 2010\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private FileInputStream fstream;  
    private DataInputStream in;  
    private BufferedReader br;

    public ResultSetFileReader(File file) throws Exception {
        fstream = new FileInputStream(file);  
        in = new DataInputStream(fstream);  
        br = new BufferedReader(new InputStreamReader(in));                         
    }

    /**
     * Returns null at end of file and closes the readers at that point, so callers loop until
     * null; reading again afterwards fails with an IOException from the closed reader.
     */
    public String readNextLine() throws IOException {
        String nextLine = br.readLine();  
        if(nextLine == null) {
            br.close();
            in.close();
        }
        return nextLine;
    }
}

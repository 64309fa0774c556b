/*
 * Provides one process-wide JDBC connection for the bulk-processing DAO code. getInstance builds
 * the single ConnectionManager lazily. Its constructor reads the mdm.database.uri batch property
 * once. It then either looks up a JNDI DataSource or splits a jdbc: URI into URL, user and
 * password. connect() hands every caller the same static Connection, opening it through the
 * DataSource when one was found and through DriverManager otherwise, and reopening it whenever it
 * is null or closed.
 */
package com.ibm.mdm.batchframework.bulkprocessing.dao;

import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ConnectionManager {

    // JNDI DS URI must be formatted as such:
    // <jndi:JNDI_name_goes_here>
    private final String DATABASE_URI_JNDI_KEYWORD = "jndi:";
    
    // JDBC connection URI must be formatted as such:
    // <jdbc:URI;user=<username>;password=<password>
    private final String DATABASE_URI_JDBC_KEYWORD = "jdbc:";
    
    private final String DATABASE_URI_KEYWORD = "mdm.database.uri";
    // the driver class to be used if URI is in raw form
    private final String DATABASE_DRIVER_KEYWORD = "database.jdbc.driver";

    /**
     * The singleton, the connection and the DataSource are static, so every SQLQuery in the
     * process works on the same Connection object.
     */
    private static ConnectionManager connMgr;
    private static Connection conn;

    private static DataSource ds;
    
    private String dbName;
    private String dbUser;
    private String dbPwd;
    private String driver;
    
    private static String FAILED_GET_DATASOURCE_URI = "FAILED_GET_DATASOURCE_URI";
    
    public static final String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright IBM Corp. 2010\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    static {
        connMgr = null;
        conn = null;
        ds = null;
    }

    private ConnectionManager() {
        getDBInfo();
    }

    private void openConnection() throws Exception {
        if(ds != null) {
            conn = ds.getConnection();
        } else {
            // Instantiating the driver class makes it register itself with DriverManager before
            // getConnection is called.
            Class.forName(driver).newInstance();
            conn = DriverManager.getConnection(dbName, dbUser, dbPwd);
        }
    }

    /**
     * Synchronized, so concurrent callers never open two connections at once; a caller that closed
     * the connection simply makes the next call open a new one.
     */
    public synchronized Connection connect() throws Exception {
        if (conn == null || conn.isClosed()) {
            openConnection();
        }
        return conn;
    }

    public static synchronized ConnectionManager getInstance() {
        if (connMgr == null) {
            connMgr = new ConnectionManager();
        }
        return connMgr;
    }
    
    /**
     * Runs once, from the constructor. Any exception, such as a missing property or a jdbc: URI
     * without the ';' separators, is logged rather than thrown, so getInstance still returns an
     * instance. A URI with neither prefix leaves every field unset.
     */
    private void getDBInfo() {
        String dbURI = null;
        try {
            dbURI = BatchProperties.getProperty(DATABASE_URI_KEYWORD);
            
            if(dbURI.startsWith(DATABASE_URI_JNDI_KEYWORD)) {
                String dsJNDIName = dbURI.substring(DATABASE_URI_JNDI_KEYWORD.length());
                Context initialContext = new InitialContext();                
                ds = (DataSource) initialContext.lookup(dsJNDIName);
            } else if(dbURI.startsWith(DATABASE_URI_JDBC_KEYWORD)) {
                // get the driver class - should be in the properties file
                driver = BatchProperties.getProperty(DATABASE_DRIVER_KEYWORD);
                
                // Example: "jdbc:x;user=a;password=b" gives dbName "jdbc:x", then the remainder
                // "user=a;password=b" gives dbUser "user=a" and dbPwd "password=b", which the
                // prefix stripping below turns into "a" and "b".
                dbName = dbURI.substring(0, dbURI.indexOf(";"));
                dbURI = dbURI.substring(dbName.length()+1);
                dbUser = dbURI.substring(0, dbURI.indexOf(";"));
                dbPwd = dbURI.substring(dbUser.length() + 1);
                
                // remove the "user=" and "password="
                dbUser = dbUser.substring("user=".length());
                dbPwd = dbPwd.substring("password=".length());
            }
        } catch(Exception e) {
            QueueContext.activityLogger.error(ResourceBundleHelper.resolve("com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings", FAILED_GET_DATASOURCE_URI, new Object[] { e.getLocalizedMessage() }, null, false));
        }
    }
    
}

/*
 * Runs SQL through prepared statements on the connection that ConnectionManager supplies.
 * executeQuery binds SQLInput parameters by their order and closes any earlier result set and
 * query statement. It returns a forward-only, read-only result set that this object owns until the
 * next query or close(). executeUpdate uses a separate statement and closes it and the connection
 * once the row count is known. The connection is the shared one, so closing it here affects every
 * other holder until connect() reopens it.
 */
package com.ibm.mdm.batchframework.bulkprocessing.dao;

import com.dalmeto.base.util.DWLFunctionUtils;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class SQLQuery {

    public static final String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright IBM Corp. 2010\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String WARN_CLEANUP_STATEMENT = "Warn:  Query Cleanup Statement Error";
    private static final String WARN_CLEANUP_CONNECTION = "Warn: Query Cleanup Connection Error";

    /**
     * connection caches what ConnectionManager last returned; prepStatement and rs belong to the
     * latest query, prepStatementForUpdate to the running update.
     */
    private ConnectionManager connMgr;
    private Connection connection;
    private PreparedStatement prepStatement;
    private PreparedStatement prepStatementForUpdate;
   
    private final String UPDATE = "update";
    private final String QUERY = "query";
    private ResultSet rs;

    //allows to setup up an sql query to be executed.
    public SQLQuery() {

    }

    //allows to close the statements and the connection manually
    public void closeConnection() throws SQLException {
        close();
    }
   
    /**
     * Closes both statements before the connection; a statement failure is only logged as a
     * warning and does not stop the connection from closing, and no failure reaches the caller.
     */
    public void close() {
        try {
            cleanupStatement();
            cleanupStatementForUpdate();
        } catch (SQLException e) {
            if (QueueContext.activityLogger.isWarnEnabled()) {
                QueueContext.activityLogger.warn(WARN_CLEANUP_STATEMENT + " : " + e.getLocalizedMessage());
            }
        }
       
        try{
            cleanupConnection();
        } catch (SQLException e) {
            if (QueueContext.activityLogger.isWarnEnabled()) {
                QueueContext.activityLogger.warn(WARN_CLEANUP_CONNECTION + " : " + e.getLocalizedMessage());
            }
        }
    }
    private void cleanupStatement() throws SQLException {
        if (prepStatement != null) {
            prepStatement.close();
            prepStatement = null;
        }
    }
    private void cleanupStatementForUpdate() throws SQLException {
        if (prepStatementForUpdate != null) {
            prepStatementForUpdate.close();
            prepStatementForUpdate = null;
        }
    }
    private ResultSet executeQuery(String query) throws Throwable {
        return executeQuery(query, 0);
    }
    private ResultSet executeQuery(String query, int maxReturnRecords)
            throws Throwable {
        return executeQuery(query, null, false);
    }
/*
 * this method is call to log the sql string uses the FINE logging level 
 */
    private void logSQL(String query, Vector<SQLInput> input) {
    	// set the value of the SQL string to debug logger
    	if (QueueContext.activityLogger.isFineEnabled()){
    		// Example: "select a from t where b=? and c=?" with values 1 and null logs "SQL :
    		// select a from t where b=? and c=? / ?:[1, null]"; values appear in vector order, not
    		// by their order field.
    		StringBuffer strBuf = new StringBuffer();
    		strBuf.append("SQL : ").append(query).append(" / ?:[");
    		int index=-1;
    		if (input != null) {
    			for(SQLInput inp: input){
    				index++;
    				if( index > 0 ) strBuf.append(", ");
    				strBuf.append(String.valueOf(inp.getValue()));
    			}
    		}
    		strBuf.append("]");
    		QueueContext.activityLogger.fine(strBuf.toString());
    	}
    }
    public ResultSet executeQuery(String query, Vector<SQLInput> input)
            throws Throwable {
        return executeQuery(query, input, false);
    }

    public ResultSet executeQuery(String query, Vector<SQLInput> input,
            boolean bScrollSensitive) throws Throwable {
        try {
        	this.logSQL(query, input);
        	
            connection = getConnection();
            // Any earlier result set and its statement are closed first, so one SQLQuery keeps a
            // single open cursor. Callers must finish reading before running the next query.
            if (rs != null) {
                // force the close of the cursor on open of new sql
                try { rs.close(); } catch (Exception ee) {}
                rs=null;
            }
            cleanupStatement();
            // HOLD_CURSORS_OVER_COMMIT keeps the returned cursor open if the shared connection
            // commits while the caller is still reading.
            prepStatement = connection.prepareStatement(query,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
            prepStatement.clearParameters();
            setPrepStatementParams(input, this.QUERY);

            rs = prepStatement.executeQuery();

        } catch (Throwable ex) {
            QueueContext.activityLogger.error(ex);
            throw ex;
        }
        return rs;
    }

    /**
     * Binds each SQLInput to the statement chosen by txnType, at the JDBC index from getOrder,
     * which therefore must be 1-based. A null vector binds nothing.
     */
    private void setPrepStatementParams(Vector<SQLInput> input, String txnType)
            throws SQLException {
        PreparedStatement prepStatement = null;
        if (txnType.equals(UPDATE))
            prepStatement = prepStatementForUpdate;
        else
            prepStatement = this.prepStatement;

        if (input == null) {
            return;
        }

        for (int i = 0; i < input.size(); i++) {
            //If the input object value is NULL, we need to set it to Null explicitly
            if (input.elementAt(i).getValue() == null){
                // A null value is bound with setNull using the SQLInput type, which is 0 when the
                // two-argument constructor was used.
                prepStatement.setNull(input.elementAt(i).getOrder(), input
                        .elementAt(i).getType());
            // timestamp strings are converted to Timestamp objects before binding
            }else if ( input.elementAt(i).getType() == java.sql.Types.TIMESTAMP ){
            	// A String given with type TIMESTAMP is converted by DWLFunctionUtils before
            	// binding; any other object of that type is bound as is.
            	if(input.elementAt(i).getValue() instanceof java.lang.String)
            		prepStatement.setObject(input.elementAt(i).getOrder(), DWLFunctionUtils.getTimestampFromTimestampString( (String) input.elementAt(i).getValue()) );
            	else
            		prepStatement.setObject(input.elementAt(i).getOrder(), input.elementAt(i).getValue() );
            }else{
                //all other values are bound as objects
                prepStatement.setObject(input.elementAt(i).getOrder(), input.elementAt(i).getValue());
            }
        }

    }

    public int executeUpdate(String sql) throws Exception {
        return executeUpdate(sql, null);
    }


    /**
     * Prepares a fresh statement on every call. After a successful run, the statement and
     * connection are closed, so the next call gets the connection again through ConnectionManager,
     * which reopens it. If execution throws, both stay open until close().
     */
    public int executeUpdate(String sql, Vector<SQLInput> input) throws Exception {
       	this.logSQL(sql, input);
        prepStatementForUpdate = getPrepStatementForUpdate(sql);
        prepStatementForUpdate.clearParameters();
        setPrepStatementParams(input, UPDATE);
        int result = prepStatementForUpdate.executeUpdate();
        cleanupStatementForUpdate();
        cleanupConnection();
        return result;
    }

    /**
     * Stores the returned connection in this object too, so later cleanup closes the connection
     * the last call handed out.
     */
    public Connection getConnection() throws Exception
    {
        connMgr = ConnectionManager.getInstance();
        connection = connMgr.connect();
        return connection;
    }


    private PreparedStatement getPrepStatement(String sql) throws Exception {
        cleanupStatement();
        prepStatement = getConnection().prepareStatement(sql);
        return prepStatement;
    }



    private PreparedStatement getPrepStatementForUpdate(String sql)
            throws Exception {
        cleanupStatementForUpdate();
        prepStatementForUpdate = getConnection().prepareStatement(sql);
        return prepStatementForUpdate;
    }



    private void cleanupConnection() throws SQLException {

        if (connection != null) {
            connection.close();
            connection = null;
        }

    }
    public PreparedStatement getPrepStatement() {
    	    return prepStatement;
    	    }
    public PreparedStatement getPrepStatementForUpdate() {
        	    return prepStatementForUpdate;
        	    }
    public ResultSet getRs() {
        	    return rs;
        	    }
    /**
     * These setters replace the stored references without closing the previous objects; close()
     * later closes whatever they hold.
     */
    public void setConnection(Connection newConnection){
        connection = newConnection;
    }
    public void setPrepStatement(PreparedStatement newPrepStatement){
        prepStatement = newPrepStatement;
    }
    public void setRs(ResultSet newRs){
        rs = newRs;
    }


}

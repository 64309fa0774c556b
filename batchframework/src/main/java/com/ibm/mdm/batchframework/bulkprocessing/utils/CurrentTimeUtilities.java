package com.ibm.mdm.batchframework.bulkprocessing.utils;

import com.dalmeto.base.util.DWLDateTimeUtilities;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLInput;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/**
 * Produces the current time as a string in the configured database's timestamp format. The two
 * config lookups are cached in static fields.
 */
public class CurrentTimeUtilities {
	public static final String copyright = "Licensed Materials -- Property of IBM\n" 
		+ "(c) Copyright IBM Corp. 2010, 2011\n" 
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static boolean isUTCEnabled = false;
	private static boolean done = false;
	private static String dbType;
	
	
	/**
	 * This method returns the current time as a timestamp string formatted for the configured database.
	 * 
	 * @return the current time string
	 */
	public static String getCurrentTimeAsTimestamp(){
		Timestamp time=null;
		String curTimeStr = null;
		try{
			
			// isUTCEnabled() and getDBType() set done, so after the first call completes them,
			// neither lookup runs again. If either throws, the catch below clears done and both
			// are retried on the next call.
			if(!done) {
				isUTCEnabled = isUTCEnabled();
				dbType = getDBType();
			}
			if(isUTCEnabled)
			{
				// The default timestamp is read as wall-clock time in the configured zone and then
				// reformatted in UTC. The nanoseconds are saved first because the "S" pattern and
				// Date keep only milliseconds.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				dateFormatter.setTimeZone(DWLDateTimeUtilities.getCurrentTimeZone());
				//originalTime will ALWAYS be DB2 compatible since it is the default System time
				Timestamp originalTime = getCurrentDefaultTime();
				int nanoSec = originalTime.getNanos();
				Date oriDate = dateFormatter.parse(originalTime.toString());

				SimpleDateFormat db2DateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				db2DateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

				time = Timestamp.valueOf(db2DateFormatter.format(oriDate));
				time.setNanos(nanoSec);
			}
			else
			{
				time = getCurrentDefaultTime();
			}
			
		}catch(Throwable ex)
		{
			// Any failure here, including a failed config query, falls back to the unconverted
			// system time.
			done = false;
			time = getCurrentDefaultTime();
		}
		
		//Convert the DB2 compatible Timestamp to Oracle compatible string
		try{
			// A null dbType throws here, and the catch below turns that into the plain system time
			// string.
			if (dbType.equalsIgnoreCase("DB2"))
				curTimeStr = time.toString();
			else {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				int nanoSec = time.getNanos();
				Date convertedDate = dateFormatter.parse(time.toString());

				SimpleDateFormat oracleDateFormatter = new SimpleDateFormat("dd-MMM-yy hh.mm.ss.S aa");
				String curTimeNoNanoSec = oracleDateFormatter.format(convertedDate);
				String curTimePart1 = curTimeNoNanoSec.substring(0, curTimeNoNanoSec.lastIndexOf(".")+1);
				// Nine digits, so 5 ms is written .005000000 and not .5000000.
				String curTimePart2 = String.format("%09d", nanoSec);
				String curTimePart3 = curTimeNoNanoSec.substring(curTimeNoNanoSec.length()-3);
				
				curTimeStr = curTimePart1+ curTimePart2 + curTimePart3;
			}
		}catch(Exception ex)
		{
			curTimeStr = getCurrentDefaultTime().toString();
		}
		return curTimeStr;
	}

	private static Timestamp getCurrentDefaultTime(){
		 return new Timestamp( System.currentTimeMillis() );
	}

	/**
	 * VALUE wins and VALUE_DEFAULT is used only when VALUE is null. If no row is found, the
	 * previous value (initially false) is kept. Any text other than "true" in any case gives
	 * false.
	 */
	private static boolean isUTCEnabled() throws Throwable{
		String sql = "SELECT VALUE, VALUE_DEFAULT FROM CONFIGELEMENT WHERE NAME = '/IBM/DWLCommonServices/MultiTimeZoneDeployment/enabled'";
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		ResultSet rs = QueueContext.query.executeQuery(sql, inputs);

		if (rs.next()) {
			String isEnabled = rs.getString("VALUE");
			if (isEnabled == null)
				isEnabled = rs.getString("VALUE_DEFAULT");
			
			isUTCEnabled = Boolean.valueOf(isEnabled);
		}
		rs.close();
		QueueContext.query.closeConnection();
		done = true;
		
		return isUTCEnabled;
	}
		
	/**
	 * If no row is found, dbType stays null.
	 */
	private static String getDBType() throws Throwable{
		String sql = "SELECT VALUE, VALUE_DEFAULT FROM CONFIGELEMENT WHERE NAME = '/IBM/DWLCommonServices/DataBase/type'";
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		ResultSet rs = QueueContext.query.executeQuery(sql, inputs);

		if (rs.next()) {
			String db  = rs.getString("VALUE");
			if (db == null)
				db = rs.getString("VALUE_DEFAULT");
			
			dbType = db;
		}
		rs.close();
		QueueContext.query.closeConnection();
		done = true;
		
		return dbType;
	}
	

}

package com.ibm.mdm.batchframework.bulkprocessing.utils;

import java.util.Random;

/**
 * Builds numeric primary keys from a random prefix and the clock.
 */
public class NumericIDGenerator {

	public static final String copyright = "Licensed Materials -- Property of IBM\n" 
		+ "(c) Copyright IBM Corp. 2010\n" 
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	/**
	 * creates a random integer of up to 3 digits
	 */
	private static Double createRandomId()
	{
		Double randomId = new Double(java.lang.Math.floor(java.lang.Math.random() * 1000));
		return randomId;
	}
	
	/**
	 * creates Time Id for Primary key
	 */
	private static Long createTimeID()
	{
		Long id = new Long(System.currentTimeMillis());
		return id;
	}

	
	/**
	 * 
	 * This method returns a long unique primary key depending on the size passed
	 * in as parameter.  The key values will never be negative.
	 * @param idLength required for generation of long
	 * @return long idPK
	 */
	public static long generateID(int idLength) {
		// Example: random 42 and millis 1300000000123 give "421300000000123" (15 digits). A length
		// below 18 keeps that many leading digits, padded with random digits when shorter. A length
		// of 18 or more pads with random digits to exactly 18, which always fits a long and is
		// non-negative.
		Long timeId = createTimeID();
		Double randomId = createRandomId();

		StringBuffer IdPK = new StringBuffer();
		IdPK.append(randomId.intValue());
		IdPK.append(timeId.longValue());
		String uniqueId = IdPK.toString();
		Random random = new Random();
		int randomInt = 0;

		if (idLength < 18 ) {
			while (uniqueId.length() < idLength) {
				uniqueId = uniqueId + String.valueOf(random.nextInt(10));
			}
			uniqueId = uniqueId.substring(0,idLength);
		} else {
			while (uniqueId.length() < 18) {
				randomInt = random.nextInt(10) ;
				uniqueId = uniqueId + String.valueOf(randomInt);
			}
		}
		Long idPK = new Long(uniqueId);
		return idPK.longValue();
	}
}

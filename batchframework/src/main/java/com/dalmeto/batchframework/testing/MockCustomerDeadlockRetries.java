package com.dalmeto.batchframework.testing;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.batchframework.delegate.ICustomer;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 *  Submitting a sequence of messages containing indices to MockCustomerDeadlockRetries.  
 * The values of the index will describe the expected behaviour of the business object, e.g.
 * error 10 should be raised if the message with index 1 is directly preceeded by a message which does not have index 1.
 * */
public class MockCustomerDeadlockRetries implements ICustomer
{

	public final static String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	/**
	 * Starts outside the 0..127 index range, so the first message never matches it; a first
	 * message with index 1, 2 or 3 therefore throws.
	 */
	private byte prevMsgIdx = Byte.MIN_VALUE;

	/**
	* @see com.dalmeto.batchframework.delegate.ICustomer#processParseAndExecRequest(java.io.Serializable)
	*/
	public Serializable processParseAndExecRequest(Serializable request)
			throws DWLResponseException, RemoteException
	{
		// The request must be a byte array of at least one byte; byte 0 is the index.
		byte[] msg = (byte[]) request;

		byte msgIdx = msg[0];
		byte oldMsgIdx = prevMsgIdx;
		// The index is recorded before any throw, so resubmitting a failed message right after its
		// failure passes.
		prevMsgIdx = msgIdx;
		switch (msgIdx)
		{
			case 1:
				if (oldMsgIdx != msgIdx)
					throw new DWLResponseException("error 10 occured");
				break;
			case 2:
				if (oldMsgIdx != msgIdx)
					throw new DWLResponseException("error 11 occured");
				break;
			case 3:
				if (oldMsgIdx != msgIdx)
					throw new DWLResponseException("error 12 occured");
				break;
			// Index 4 fails every time, even when repeated.
			case 4:
				throw new DWLResponseException("error 13 occured");
		}

		return "OK";
	}

	/**
	* @see com.dalmeto.batchframework.delegate.ICustomer#processParserRequest(java.io.Serializable)
	*/
	public Serializable processParserRequest(Serializable request)
			throws DWLResponseException, RemoteException
	{
		throw new IllegalStateException("Don't call TestCustomerDeadlockRetries.processParserRequest");
	}

	/**
	* @see com.dalmeto.batchframework.delegate.ICustomer#processTransxRequest(java.io.Serializable)
	*/
	public Serializable processTransxRequest(Serializable request)
			throws DWLResponseException, RemoteException
	{
		throw new IllegalStateException("Don't call TestCustomerDeadlockRetries.processTransxRequest");
	}

}

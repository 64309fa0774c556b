/*
 * Keeps messages in arrival order in an in-memory linked list, locking each list operation on the
 * queue instance so threads can share it.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;

import java.util.LinkedList;

public class FIFOQueue implements IQueue {
	protected LinkedList data = new LinkedList();
	
	public FIFOQueue() {
	}

	public synchronized boolean isEmpty() {
		return data.isEmpty();
	}

	public synchronized void clear() {		
		data.clear();
	}

	public synchronized void add(IMessage message) {
		data.addLast(message);
	}

	public synchronized IMessage remove() {
		// Throws NoSuchElementException when the queue is empty.
		return (IMessage)data.removeFirst();
	}

	public synchronized int size() {
		return data.size();
	}

	/**
	 * The location is ignored and opening always succeeds.
	 */
	public boolean open(String location) {
		return true;
	}

	public void close() {}
}

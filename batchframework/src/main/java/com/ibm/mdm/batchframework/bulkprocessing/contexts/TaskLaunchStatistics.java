package com.ibm.mdm.batchframework.bulkprocessing.contexts;

/**
 * Counters are public fields and are also written directly, e.g. Task sets terminationReason. Call
 * resetStatistics or resetStartTime before reading the elapsed time.
 */
public class TaskLaunchStatistics {
	public static final String copyright = "Licensed Materials -- Property of Acme\n"
		 + "(c) Copyright Acme Ltd. 2010\n"
		 + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$//$NON-NLS-1$

    public long estimatedVolume;
    public long requestCount;
    public long failedResponseCount;
    public long successResponseCount;
    public long lastProcessedEntityId;
    /**
     * Zero until resetStartTime runs; getElapsedTime then returns the full current epoch
     * milliseconds.
     */
    private long startTime;
    public String terminationReason;

    /**
     * @return the estimatedVolume
     */
    public long getEstimatedVolume() {
        return estimatedVolume;
    }

    /**
     * @param estimatedVolume
     *            the estimatedVolume to set
     */
    public void setEstimatedVolume(long estimatedVolume) {
        this.estimatedVolume = estimatedVolume;
    }

    /**
     * @return the requestCount
     */
    public long getRequestCount() {
        return requestCount;
    }

    /**
     * @param requestCount
     *            the requestCount to set
     */
    public void setRequestCount(long requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * @return the failedResponseCount
     */
    public long getFailedResponseCount() {
        return failedResponseCount;
    }

    /**
     * @param failedResponseCount
     *            the failedResponseCount to set
     */
    public void setFailedResponseCount(long failedResponseCount) {
        this.failedResponseCount = failedResponseCount;
    }

    /**
     * @return the successResponseCount
     */
    public long getSuccessResponseCount() {
        return successResponseCount;
    }

    /**
     * @param successResponseCount
     *            the successResponseCount to set
     */
    public void setSuccessResponseCount(long successResponseCount) {
        this.successResponseCount = successResponseCount;
    }

    /**
     * @return the lastProcessedEntityId
     */
    public long getLastProcessedEntityId() {
        return lastProcessedEntityId;
    }

    /**
     * @param lastProcessedEntityId
     *            the lastProcessedEntityId to set
     */
    public void setLastProcessedEntityId(long lastProcessedEntityId) {
        this.lastProcessedEntityId = lastProcessedEntityId;
    }

    /**
     * @return the terminationReason
     */
    public String getTerminationReason() {
        return terminationReason;
    }

    /**
     * @param terminationReason
     *            the terminationReason to set
     */
    public void setTerminationReason(String terminationReason) {
        this.terminationReason = terminationReason;
    }

    /**
     * @return the Elapsed Time
     */
    public long getElapsedTime() {
    	// Wall-clock difference in milliseconds: started at 1000, now 4500 gives 3500.
    	long currentTime = System.currentTimeMillis();
    	return currentTime - startTime;
    }

    /**
     * Reset statistics
     */
    public void resetStatistics() {
        this.setEstimatedVolume(0);
        this.setFailedResponseCount(0);
        this.setLastProcessedEntityId(0);
        this.setRequestCount(0);
        this.setSuccessResponseCount(0);
        this.resetStartTime();
        this.setTerminationReason(null);
    }

    /**
     * Sets the start time to the current time.
     */
    public void resetStartTime() {
        this.startTime = System.currentTimeMillis();
    }

}

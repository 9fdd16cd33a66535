package unnamed;

public interface Callback {
    /**
     * Reports progress: the request number, the number of requests, the bytes read and the bytes
     * expected.
     */
    public abstract boolean updateProgress(int requestNumber, int totalRequests, int totalReads, int totalBytes);
}

package unnamed;

import java.util.Vector;

/**
 * Simple priority queue backed by a Vector. Objects with lower priority
 * values are dequeued first; objects with the same priority are dequeued in
 * FIFO order.
 */

public final class PriorityQueue {

    /** Storage for queued objects.
     */
    private final Vector queue;

    /**
     * Start index of each priority block in the queue.
     */
    private final int[] offsets;

    /**
     * Counts for number of waiting elements on each priority.
     */
    private final int[] counts;

    /**
     * Number of priority values supported
     */
    private final int totalPriorities;

    /**
     * Constructor.
     * @param totalPriorities number of priority values to support. Values below
     * 0 or not below this value are rejected.
     */
    public PriorityQueue(int totalPriorities) {
        // Values of 0 or less leave every priority out of range, so enqueue rejects everything; a
        // negative value makes the array allocation throw.
        this.totalPriorities = totalPriorities;
        this.offsets = new int[totalPriorities];
        this.counts = new int[totalPriorities];

        for (int i = 0; i < totalPriorities; i++) {
            counts[i] = offsets[i] = 0;
        }
        this.queue = new Vector();
    }

    /**
     * Enqueue an object.
     * @param object object to enqueue
     * @param priority priority of the object, from 0 to totalPriorities - 1.
     */
    public final synchronized void enqueue(Object object,
            int priority) {
        if (priority < 0 || priority >= this.totalPriorities) {
            throw new IllegalArgumentException("Invalid priority value");
        }
        // offsets[p] always equals the sum of counts below p. Example: counts {2,1,0} and offsets
        // {0,2,3}; priority 0 goes in at index 2, and offsets become {0,3,4}.
        int insertionPoint = offsets[priority] + counts[priority];
        if (insertionPoint == queue.size()) {
            // Simple add to end, at bottom of priority block
            queue.addElement(object);
        } else {
            // insert at end of its priority block (first in first out within priority)
            queue.insertElementAt(object, insertionPoint);
        }
        counts[priority]++;

        // Push up lower priority blocks
        for (int i = priority+1; i < this.totalPriorities; i++) {
            offsets[i]++;
        }
    }

    /**
     * Dequeue an object. If several priorities have enqueued objects,
     * the objects will be dequeued in order of priority. Objects with
     * the same priority are dequeued in FIFO chronological order.
     * @return The next available object
     * or null if the queue is empty
     */
    public final synchronized Object dequeue() {
    	// The head always belongs to the lowest non-empty priority. Its count drops by one, and so
    	// does every offset above zero. Example: counts {0,2,1} and offsets {0,0,2} become {0,1,1}
    	// and {0,0,1}.
    	if (queue.size() == 0) return null;

                Object result = queue.elementAt(0);
                // Decrease count of first non-empty priority
                for (int i = 0; i < this.totalPriorities; i++) {
                    if (counts[i] > 0) {
                        counts[i]--;
                        break;
                    }
                }
                // Decrease lower priority thresholds
                for (int i = 0; i < this.totalPriorities; i++) {
                    if (offsets[i] > 0) {
                        offsets[i]--;
                    }
                }
        queue.removeElementAt(0);
        return result;
    }

    /**
     * Clear queue.
     */
    public final synchronized void clear() {
        // Drops all elements; the counts and offsets are then zeroed so the invariant holds.
        queue.setSize(0);
        for (int i = 0; i < this.offsets.length; i++) {
            counts[i] = offsets[i] = 0;
        }
    }

    /**
     * Test whether the queue is empty.
     * @return Whether or not queue is empty
     */
    public final synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Find out if a particular object is enqueued. O(n).
     * object.equals(anotherObject) will be used, so it is
     * recommended that unique IDs are used as objects.
     * @param object object to look for
     * @return whether the object is enqueued
     */
    public final synchronized boolean contains(Object object) {
        return queue.contains(object);
    }
}

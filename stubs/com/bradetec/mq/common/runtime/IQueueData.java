/* Stand-in for the SonicMQ client (not the real product): a queue as the management API reports it. */
package com.bradetec.mq.common.runtime;

/**
 * A broker queue.
 */
public interface IQueueData {
    /**
     * @return the queue name
     */
    String getQueueName();

    /**
     * @return whether it is a temporary queue
     */
    boolean isTemporaryQueue();
}

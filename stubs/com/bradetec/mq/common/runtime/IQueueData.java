/* Stand-in for the SonicMQ client (not the real product): a queue as the management API reports it. */
package com.bradetec.mq.common.runtime;

public interface IQueueData {
    String getQueueName();

    boolean isTemporaryQueue();
}

/*
 * Stand-in for IBM MQ's MQQueue (not IBM's code): a queue opened on the stand-in queue manager.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQQueue {
	private final MQQueueManager qMgr;
	private final String name;

	MQQueue(MQQueueManager qMgr, String name) {
		this.qMgr = qMgr;
		this.name = name;
	}

	/** The name that the queue was opened under; for a dynamic queue, the name that was made. */
	public String getName() {
		return name;
	}

	public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
		qMgr.put(name, null, message);
	}

	/** Waits up to waitInterval ms with MQGMO_WAIT, otherwise not at all. */
	public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
		int waitInterval = (gmo.options & CMQC.MQGMO_WAIT) != 0 ? gmo.waitInterval : 0;
		message.copy((MQMessage) qMgr.call("GET", name, message.messageId, message.correlationId, gmo.matchOptions, waitInterval));
	}

	/** Deletes the queue when it is a dynamic one. */
	public void close() throws MQException {
		qMgr.call("CLOSE", name);
	}
}

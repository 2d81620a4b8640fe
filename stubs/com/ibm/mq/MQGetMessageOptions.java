/*
 * Stand-in for IBM MQ's MQGetMessageOptions (not IBM's code), with IBM's defaults: no wait,
 * match on message id and correlation id.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQGetMessageOptions {
	public int options = 0;
	public int waitInterval = 0;
	public int matchOptions = CMQC.MQMO_MATCH_MSG_ID | CMQC.MQMO_MATCH_CORREL_ID;
}

/*
 * Stand-in for IBM MQ's MQException (not IBM's code): the completion and reason codes of a
 * failed call to the stand-in queue manager.
 */
package com.ibm.mq;

import java.io.OutputStreamWriter;

public class MQException extends Exception {
	public static OutputStreamWriter log;
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode) {
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}

/*
 * Stand-in for IBM MQ's MQPutMessageOptions (not IBM's code): the programs set none of its options.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
}

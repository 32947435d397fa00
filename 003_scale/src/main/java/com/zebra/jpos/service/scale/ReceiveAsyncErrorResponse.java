package com.zebra.jpos.service.scale;

/**
 * Receives the application's answer to an ErrorEvent of an asynchronous weight read.
 */
interface ReceiveAsyncErrorResponse
{
	void receiveAsyncErrorResponse(long sequenceNumber, int errorResponse);
}

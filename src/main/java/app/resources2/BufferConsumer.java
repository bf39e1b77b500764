/*
 * Callback interface that receives raw byte frames and chunks, each tagged with a message type and
 * sequence number.
 */
package app.resources2;

public interface BufferConsumer {

	void onFrameReceived(byte[] buffer, int startIndex, int length, int messageType, int sequence, int timeField);

	void onChunkReceived(byte[] bytes, int startIndex, int endIndex, int messageType, int sequence);
}

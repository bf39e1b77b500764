/*
 * Lets a caller register the BufferConsumer that receives frames and chunks.
 */
package app.resources2;

public interface CallbackRegistrar {

	void setCallback(BufferConsumer consumer);
}

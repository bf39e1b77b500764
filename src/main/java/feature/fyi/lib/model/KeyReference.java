/*
 * Holds a topic key with its code; a null key becomes EMPTY, while a string ID leaves the key null
 * until getKey resolves it.
 */
package feature.fyi.lib.model;

public class KeyReference 
{
	public final String keyName;
	public TopicKey key;

	public KeyReference(TopicKey key)
	{
		this.key = key == null ? TopicKey.EMPTY : key;
		this.keyName = this.key.getCode() == null ? "" : this.key.getCode();
	}
	
	public TopicKey getKey()
	{
		if (key == null)
		{
			synchronized (keyName)
			{
				if (key == null)
				{
					// Resolved once from the interned keys; it stays null, and is looked up again
					// next time, if no key was interned under that code.
					key = TopicKey.findByKey(keyName);
				}
			}
		}
		return key;
	}
	
	@Override
	public String toString()
	{
		return key != null ? key.toString() : keyName;
	}

	public KeyReference(String id)
	{
		this.keyName = id == null ? "" : id;
	}
}

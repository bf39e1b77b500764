/*
 * Topic type with a code, a label and a further key string, plus a static registry that keeps one
 * shared instance per code. intern returns the registered instance or creates and registers one,
 * and findByKey looks up by code; EMPTY is not put in the registry.
 */
package feature.fyi.lib.model;

import java.util.HashMap;
import java.util.Map;

import melvirix.FyiPropertyType;

public class TopicKey 
extends FyiPropertyType
{
	public final String key;
	public static final Map<String, TopicKey> INSTANCES = new HashMap<String, TopicKey>();
	public static final TopicKey EMPTY = new TopicKey("", "", "");

	public TopicKey(String code, String label, String key)
	{
		super(code, label);
		this.key = key;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public static TopicKey findByKey(String code)
	{
		synchronized (INSTANCES)
		{
			return INSTANCES.get(code);
		}
	}
	
	public static TopicKey intern(String code, String label, String key)
	{
		// The lookup and the put below both happen under the map's lock.
		TopicKey result = null;
		if (result == null)
		{
			synchronized (INSTANCES) 
			{
				// When the code is already registered, the label and key passed in are ignored and
				// the earlier instance is returned.
				result = INSTANCES.get(code);
				if (result == null)
				{
					result = new TopicKey(code, label, key);
					INSTANCES.put(code, result);
				}
			}
		}
		return result;
	}
}

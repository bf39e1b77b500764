/*
 * Base for socket-level connection states, which are always made through a static factory and
 * carry an enabled flag set after creation. setFactory must run before createInstance, since
 * createInstance calls the factory field directly and a null field throws NullPointerException.
 */
package app.connection.logic;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionState;

public abstract class BaseRequest extends ConnectionState {

    public static interface Factory {
	BaseRequest create(ConnectionParams params);
    }

    public boolean enabled;

    public BaseRequest(ConnectionParams params) {
        super(params);
    }

    public static Factory factory;

    public static BaseRequest createInstance(ConnectionParams params) {
        return factory.create(params);
    }

    public static void setFactory(Factory factory) {
        BaseRequest.factory = factory;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

}

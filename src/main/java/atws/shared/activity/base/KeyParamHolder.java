/*
 * Contract for subscribing and unsubscribing by key with a parameter, turning strings into keys,
 * and reading the parameter from a row.
 */
package atws.shared.activity.base;

import app.model.BaseRow;

public interface KeyParamHolder<Key, Param> {

    void removeKey(Key key);

    void doUnsubscribe(Key key, boolean auto);

    Key keyFromString(String param);

    Param readParam(BaseRow<?, Param> row);

    void subscribe(Key key, Param param);

    Key getKey();
}

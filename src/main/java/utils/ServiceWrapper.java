package utils;

import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;

/**
 * Binds a name to a FIX tag description for parsing and adding fields.
 */
public abstract class ServiceWrapper {

    public final String name;
    public final FixTags.FixTagDescription provider;

    public ServiceWrapper(String name, FixTags.FixTagDescription provider) {
        this.name = name;
        this.provider = provider;
    }

    public int getCode(){
        return provider.getId();
    }

    /**
     * Parsing rules and failure behaviour depend on the provider.
     */
    public FixTag findRecord(String value){
        return provider.parseValue(value);
    }

    public void dispatch(FixMessage msg , FixTag record){
        msg.addField(record);
    }
}

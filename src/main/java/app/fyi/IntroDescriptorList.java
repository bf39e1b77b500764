/*
 * An ArrayList of one descriptor type, either empty or copied in order from a collection.
 */
package app.fyi;

import atws.shared.intro.IntroDescriptor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of intro descriptors.
 */
public class IntroDescriptorList<D extends IntroDescriptor> extends ArrayList<D> {

    public IntroDescriptorList() {
        super();
    }

    public IntroDescriptorList(Collection<D> collection) {
        super(collection);
    }
}

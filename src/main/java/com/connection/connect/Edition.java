/*
 * Named editions, each added to the shared list ALL when constructed; normalize reduces any
 * edition except DEMO and PRODUCTION to FREE.
 */
package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

public class Edition {

    /**
     * Declared before the constants so the list exists when their constructors add them, which
     * keeps them in declaration order.
     */
    public static final List<Edition> ALL = new ArrayList<Edition>();

    public static final Edition PRODUCTION = new Edition("PROD");

    public static final Edition DEMO = new Edition("DEMO");

    public static final Edition FREE = new Edition("FREE");

    public static final Edition PROBLEM_LAB = new Edition("PROB_LAB");

    public static final Edition SECONDARY = new Edition("SECONDARY");

    public final String name;

    public Edition(String name) {
        this.name = name;
        ALL.add(this);
    }

    /**
     * Maps every edition other than DEMO and PRODUCTION to FREE.
     */
    public static Edition normalize(Edition edition) {
        // The comparison is by identity, so a separately built edition named "DEMO" still maps to
        // FREE.
        return edition == DEMO || edition == PRODUCTION ? edition : FREE;
    }

    @Override
    public String toString() {
        return name;
    }

}

/*
 * Holds three shared e0_2 marker instances, each created with its own name string.
 */
package app.pririlio;

import dispatch.e0_2;

public final class SentinelValues {

    public static final e0_2 DONE = new e0_2("DONE");

    public static final e0_2 NULL = new e0_2("NULL");

    public static final e0_2 UNINITIALIZED = new e0_2("UNINITIALIZED");
}

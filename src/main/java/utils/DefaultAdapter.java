package utils;

/**
 * Adds nothing to ConfigStore; exists as a distinct type.
 */
public class DefaultAdapter extends ConfigStore {
}

/*
 * Checked exception with no fields; only the default constructor exists.
 */
package app.update;

public final class StorageException extends Exception {}

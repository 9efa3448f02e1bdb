/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package installer.xapk.xapkinstaller.appmanager;

public final class PlaceholderTwo {}

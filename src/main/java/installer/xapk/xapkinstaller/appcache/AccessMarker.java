/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package installer.xapk.xapkinstaller.appcache;

public final class AccessMarker {
}

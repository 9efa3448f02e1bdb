/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package installer.xapk.xapkinstaller.Xapk;

public final class EmptyMarker {}

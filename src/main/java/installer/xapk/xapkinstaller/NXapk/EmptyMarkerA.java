/*
 * Declares a final class that has no members of its own.
 */
package installer.xapk.xapkinstaller.NXapk;

public final class EmptyMarkerA {
}

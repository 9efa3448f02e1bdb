/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package installer.xapk.xapkinstaller.appcache.adapter;

public final class ViewHolderAccessMarker {
}

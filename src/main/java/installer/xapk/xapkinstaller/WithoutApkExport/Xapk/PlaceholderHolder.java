/*
 * Declares an empty final class in this package that has no fields or methods.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

public final class PlaceholderHolder {

}

/*
 * Declares an empty final class with no fields or methods.
 */
package installer.xapk.xapkinstaller.AutoUninstaller;

public final class AutoUninstallConfig {
}

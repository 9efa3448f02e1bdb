/*
 * Final class with no members, so it carries no state and no behaviour.
 */
package installer.xapk.xapkinstaller.Model;

public final class EmptyHolder {
}

/*
 * An empty holder with no fields or methods, whose private constructor stops anyone from creating
 * instances.
 */
package in.brabeto.sCommon.PackageUtils;

public final class PackageResources {

    private PackageResources() {}

}

/*
 * Carries one mutable PackageInstaller.SessionParams reference in a public field that callers set
 * and read directly.
 */
package in.brabeto.sCommon.InstallerUtils;

import android.content.pm.PackageInstaller;

public class sInstallerParams {

    public PackageInstaller.SessionParams sessionParams;

}

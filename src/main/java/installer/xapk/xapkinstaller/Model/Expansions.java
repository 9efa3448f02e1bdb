/*
 * Holds one expansion entry as three strings: the file, an install location and an install path.
 * The fields are named in snake_case and have matching getters and setters, none of which check
 * their input.
 */
package installer.xapk.xapkinstaller.Model;

import java.io.Serializable;

public class Expansions implements Serializable
{
    private String file, install_location, install_path;

    public String getFile() {
        return file;
    }

    public String getInstall_location() {
        return install_location;
    }

    public String getInstall_path() {
        return install_path;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setInstall_location(String install_location) {
        this.install_location = install_location;
    }

    public void setInstall_path(String install_path) {
        this.install_path = install_path;
    }
}

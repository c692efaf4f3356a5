/*
 * Holds a WMS service's URL, login name, password and cache directory in final fields set once by
 * the constructor and only read through getters afterwards.
 */
package nl.ixvodex.geomap;

import java.io.File;

public class WmsConnection {
    private final String url;
    private final String user;
    private final String password;
    private final File cacheDir;

    public WmsConnection(String url, String user, String password, File cacheDir) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.cacheDir = cacheDir;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public File getCacheDir() {
        return cacheDir;
    }
}

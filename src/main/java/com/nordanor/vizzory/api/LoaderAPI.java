/*
 * Logging, data folder and platform name that loader helpers use instead of a concrete plugin
 * class.
 */
package com.nordanor.vizzory.api;

import java.io.File;
import java.util.logging.Logger;

public interface LoaderAPI {

    File getDataFolder();
    Logger getLogger();
    void info(String message);
    void warn(String message);
    void error(String message);
    String getPlatformName();
}

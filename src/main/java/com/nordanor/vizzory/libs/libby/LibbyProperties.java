/*
 * Library version string, reused to build the HTTP user agent.
 */
package com.nordanor.vizzory.libs.libby;

public class LibbyProperties {

    public static final String VERSION = "1.3.1";
    public static final String HTTP_USER_AGENT = "libby/" + VERSION;

}

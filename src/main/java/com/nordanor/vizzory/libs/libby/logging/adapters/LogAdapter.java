/*
 * Sink for leveled log messages, with an overload that also carries a throwable.
 */
package com.nordanor.vizzory.libs.libby.logging.adapters;

import com.nordanor.vizzory.libs.libby.logging.LogLevel;

public interface LogAdapter {

    void log(LogLevel level, String message);
    void log(LogLevel level, String message, Throwable exception);

}

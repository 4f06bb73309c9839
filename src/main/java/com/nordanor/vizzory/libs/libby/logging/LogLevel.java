/*
 * Severity levels handed to log adapters, from least to most severe.
 */
package com.nordanor.vizzory.libs.libby.logging;

public enum LogLevel {

    DEBUG,
    INFO,
    WARN,
    ERROR

}

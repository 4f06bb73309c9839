// Stand-in for the Bukkit API.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) { super(message); }
}

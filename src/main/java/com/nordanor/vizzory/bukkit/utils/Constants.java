package com.nordanor.vizzory.bukkit.utils;

/**
 * Utility class containing constants used throughout the loader.
 */
public class Constants {
    /**
     * The base URL for the API.
     */
    public static String API_URL = System.getProperty("vizzory.api.url", "https://api.plugin-service.example");
}

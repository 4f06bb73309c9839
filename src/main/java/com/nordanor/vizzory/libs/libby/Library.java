/*
 * An immutable Maven coordinate, created through the nested Builder, that produces its
 * repository-relative jar path and a group:artifact:version label. BukkitLibraryManager uses the
 * path both to place the file locally and to form the download URL.
 */
package com.nordanor.vizzory.libs.libby;

public class Library {

    private final String groupId;
    private final String artifactId;
    private final String version;

    private Library(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getPath() {
        // For example, group org.json, artifact json and version 20231013 give
        // org/json/json/20231013/json-20231013.jar. build() checks nothing, so an unset groupId
        // throws NullPointerException here, while an unset artifactId or version appears as the
        // text null.
        return groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/' + artifactId + '-' + version + ".jar";
    }

    @Override
    public String toString() {
        return groupId + ':' + artifactId + ':' + version;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String groupId;
        private String artifactId;
        private String version;

        public Builder groupId(String groupId) {
            // For example, "com{}nordanor{}missing" becomes com.nordanor.missing. A null argument
            // throws NullPointerException.
            this.groupId = groupId.replace("{}", "."); // "{}" survives relocation
            return this;
        }

        public Builder artifactId(String artifactId) {
            this.artifactId = artifactId;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Library build() {
            return new Library(groupId, artifactId, version);
        }
    }
}

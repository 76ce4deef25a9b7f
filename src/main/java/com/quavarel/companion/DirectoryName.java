/*
 * One user of the domain directory: full name, id and profile picture (null when none).
 */
package com.quavarel.companion;

import com.parse.ParseFile;

public class DirectoryName {
    private String name, objectId;
    private ParseFile profile;

    public DirectoryName(String name, String objectId, ParseFile profile) {
        this.name = name;
        this.objectId = objectId;
        this.profile = profile;
    }

    public String getName() { return name; }

    public String getObjectId() { return objectId; }

    public ParseFile getProfile() { return profile; }
}

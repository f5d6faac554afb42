// Stand-in for the AWS SDK's Regions enum (the services can't be reached here): the regions the app names.
package com.amazonaws.regions;

/**
 * Only one region here.
 */
public enum Regions {
    EU_CENTRAL_1("eu-central-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

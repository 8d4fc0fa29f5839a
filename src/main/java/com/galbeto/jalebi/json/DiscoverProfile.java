package com.galbeto.jalebi.json;

/**
 * A profile of the Discover grid, as the server sends it
 */
public class DiscoverProfile {

    private String Id;
    private String Name;
    private String Picture_1;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getPicture_1() {
        return Picture_1;
    }
}

/*
 * Holds one profile's details in fields named like the server's JSON keys, with getters only.
 * Every value is a string, including the ages and the matched flag, so any numeric or yes/no
 * reading is left to the caller.
 */
package com.galbeto.jalebi.json;

/**
 * The details of a Discover profile, as the server sends them
 */
public class DiscoverProfileDetails {

    private String Name;
    private String about;
    private String age_min;
    private String age_max;
    private String location;
    private String religion;
    /**
     * Kept as text; it is never converted to a boolean here.
     */
    private String matched;
    /**
     * Six separate picture slots; any slot the object never received stays null.
     */
    private String Picture_1;
    private String Picture_2;
    private String Picture_3;
    private String Picture_4;
    private String Picture_5;
    private String Picture_6;

    public String getName() {
        return Name;
    }

    public String getAbout() {
        return about;
    }

    public String getAge_min() {
        return age_min;
    }

    public String getAge_max() {
        return age_max;
    }

    public String getLocation() {
        return location;
    }

    public String getReligion() {
        return religion;
    }

    public String getMatched() {
        return matched;
    }

    public String getPicture_1() {
        return Picture_1;
    }

    public String getPicture_2() {
        return Picture_2;
    }

    public String getPicture_3() {
        return Picture_3;
    }

    public String getPicture_4() {
        return Picture_4;
    }

    public String getPicture_5() {
        return Picture_5;
    }

    public String getPicture_6() {
        return Picture_6;
    }
}

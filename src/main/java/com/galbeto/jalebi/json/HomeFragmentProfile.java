/*
 * Carries one Home feed profile, with every field as a string, age included. It implements
 * Serializable and holds only Strings, so it can be put whole into an Intent or Bundle.
 */
package com.galbeto.jalebi.json;

import java.io.Serializable;

/**
 * A profile of the Home feed, as the server sends it
 */
public class HomeFragmentProfile implements Serializable {

    private String Id;
    private String Name;
    private String Age;
    private String Picture_1;
    private String location;
    private String education;
    private String religion;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getAge() {
        return Age;
    }

    public String getPicture_1() {
        return Picture_1;
    }

    public String getLocation() {
        return location;
    }

    public String getEducation() {
        return education;
    }

    public String getReligion() {
        return religion;
    }
}

/*
 * Holds one catalog entry as fields set once in the constructor and only read afterwards.
 * MyAdapter binds these fields to the grid and copies them into the detail screen's Intent.
 */
package com.app.oneworldwizard.controller;

import android.graphics.Bitmap;

// One entry of the app catalog
public class WizardData {

    /**
     * adult is kept as the catalog's text, such as "yes" or empty, not as a boolean.
     */
    private String name, description, adult, URL;
    private Bitmap image;

    public WizardData(String name, String description, String adult, String URL, Bitmap image) {
        this.name = name;
        this.description = description;
        this.adult = adult;
        this.URL = URL;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAdult() {
        return adult;
    }

    public String getURL() {
        return URL;
    }

    public Bitmap getImage() {
        return image;
    }
}

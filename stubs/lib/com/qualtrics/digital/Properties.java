/*
 * Stand-in for the survey service's library: the properties a project's targeting would read
 * (this stand-in targets nobody, so it keeps none).
 */
package com.qualtrics.digital;

public class Properties {

    public void setString(String key, String value) {
    }

    public void setNumber(String key, double value) {
    }
}

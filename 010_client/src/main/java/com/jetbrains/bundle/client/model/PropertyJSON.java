/*
 * A name and value pair of strings; the no-argument constructor and the setters let the JSON
 * mapper build instances, and the two-argument constructor fills both fields at once.
 */
package com.jetbrains.bundle.client.model;

public class PropertyJSON {
    private String name;
    private String value;

    public PropertyJSON() {
    }

    public PropertyJSON(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * Holds two strings set once in the constructor and read through getters; there are no setters.
 */
package com.siemens.notifier.connectivity;

public class StringPair {
    private String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}

/*
 * Mutable pair of two strings with no defaults, so both read as null until set.
 */
package com.lorbenor.play.musics.object;

public class StringPair {
    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}

/*
 * Pairs a text label with a selected flag; a new instance starts unselected.
 */
package com.lorbenor.play.musics.object;

public class SelectionState {

    private boolean selected = false;
    private String label="";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

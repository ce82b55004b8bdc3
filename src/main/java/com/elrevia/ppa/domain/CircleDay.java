/*
 * Holds one day placed by start, center and end angles, with its id, date string and attached
 * notes; addNote appends only non-null notes to a list that starts empty.
 */
package com.elrevia.ppa.domain;

import java.util.ArrayList;

public class CircleDay {

    public int id;
    public String date;
    public ArrayList<CircleNote> notes = new ArrayList<>();
    public float startAngle;
    public float centerAngle;
    public float endAngle;

    public CircleDay(int id, String date, float startAngle, float centerAngle, float endAngle) {
        this.id = id;
        this.date = date;
        this.startAngle = startAngle;
        this.centerAngle = centerAngle;
        this.endAngle = endAngle;
    }

    public void addNote(CircleNote note) {
        if (null != note) {
            notes.add(note);
        }
    }
}

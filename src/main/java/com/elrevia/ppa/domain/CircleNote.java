/*
 * A plain holder for one note's blood, colic and sex-type values and its date string, each filled
 * by the constructor.
 */
package com.elrevia.ppa.domain;

public class CircleNote {

    public int bloodLevel;
    public int colicLevel;
    public int sexType;
    public String date;

    public CircleNote(int bloodLevel, int colicLevel, int sexType, String date) {
        this.bloodLevel = bloodLevel;
        this.colicLevel = colicLevel;
        this.sexType = sexType;
        this.date = date;
    }
}

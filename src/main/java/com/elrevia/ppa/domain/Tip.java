package com.elrevia.ppa.domain;

/**
 * One tip of a type from 1 to 4. fastjson fills it from /tip/all; the database keeps desc in the
 * title column.
 */
public class Tip {
    public long id;
    public int type;
    public String desc;
    public String content;

    public Tip() {
    }

    public Tip(long id, int type, String desc, String content) {
        this.id = id;
        this.type = type;
        this.desc = desc;
        this.content = content;
    }
}

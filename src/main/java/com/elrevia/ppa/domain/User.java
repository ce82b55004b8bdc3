/*
 * Holds the signed-in user's id, token and profile values, but only uid and token can be read
 * back; phone, headPic and the two reminder ints have setters only, so once set they cannot be
 * read through this class.
 */
package com.elrevia.ppa.domain;

/**
 * The signed-in user as PrefsUtils.getUser reads it back from prefs.
 */
public class User {
    private long uid;
    private String token;
    private String phone;
    private String headPic;
    private int periodRemind;
    private int ovulateRemind;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public void setPeriodRemind(int periodRemind) {
        this.periodRemind = periodRemind;
    }

    public void setOvulateRemind(int ovulateRemind) {
        this.ovulateRemind = ovulateRemind;
    }
}

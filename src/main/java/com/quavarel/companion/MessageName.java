/*
 * Holds one conversation row: a display name, an id, the related ParseUser, the time and preview
 * text, and an optional bitmap. The constructor sets every field, and each field can be replaced
 * later through a setter. Nothing is checked, so any field may be null. A null image makes
 * MessageArrayAdapter show its grey circle instead.
 */
package com.quavarel.companion;

import android.graphics.Bitmap;

import com.parse.ParseUser;

public class MessageName {
    private String time;
    private String name;
    private String messagePrev;
    /**
     * This field is read and written through getObj and setObj.
     */
    private ParseUser userObj;
    private String id;
	/**
	 * This field is read through getImage and set through setImg; null means the row has no
	 * picture.
	 */
	private Bitmap img;
 
    public MessageName(String name, String id, ParseUser userObj, String time, String messagePrev,
			Bitmap img) {
        this.name = name;
        this.id = id;
        this.userObj = userObj;
        this.time = time;
        this.messagePrev = messagePrev;
        this.img = img;
    }
 
    public ParseUser getObj() {
		return userObj;
	}

	public void setObj(ParseUser userObj) {
		this.userObj = userObj;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
        return name;
    }
 
    public void setName(String name) {
        this.name = name;
    }
 
    public String getTime() {
        return time;
    }
    
    public Bitmap getImage() {
        return img;
    }    
    
    public void setImg(Bitmap img) {
		this.img = img;
	}    
    
    public void setTime(String time) {
        this.time = time;
    }
 
    public String getMessagePrev() {
        return messagePrev;
    }
 
    public void setMessagePrev(String messagePrev) {
        this.messagePrev = messagePrev;
    }   
 
}

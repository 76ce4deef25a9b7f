/*
 * One message of a chat: who wrote it, when, the text, an optional picture, the carriers it went
 * by ("app", "badge") and whether the partner sent it (true) or the user did (false).
 */
package com.quavarel.companion;

import android.graphics.Bitmap;

import java.util.List;

public class ConvoName {
    private String name, time, message;
    private Bitmap image;
    private List<String> carriers;
    private boolean fromPartner;

    public ConvoName(String name, String time, String message, Bitmap image, List<String> carriers, boolean fromPartner) {
        this.name = name;
        this.time = time;
        this.message = message;
        this.image = image;
        this.carriers = carriers;
        this.fromPartner = fromPartner;
    }

    public String getName() { return name; }

    public String getTime() { return time; }

    public String getMessage() { return message; }

    public Bitmap getImage() { return image; }

    public List<String> getCarriers() { return carriers; }

    public boolean isFromPartner() { return fromPartner; }
}

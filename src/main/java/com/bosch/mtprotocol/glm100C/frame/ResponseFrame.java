/*
 * Frame carrying a status byte and length-field width; FrameEncoder picks the layout from the
 * width alone, and FrameParser sets both.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.field.StatusField;

public class ResponseFrame extends FrameBase {

    private int lengthWidth;

    private StatusField info = new StatusField();


    public ResponseFrame(int cap) {
        super(cap);
    }


    public void setInfo(StatusField info) {
        this.info = info;
    }

    public void setLengthWidth(int s) {
        lengthWidth = s;
    }

    public int getLengthWidth() {
        return lengthWidth;
    }

    public StatusField getInfo() {
        return info;
    }
}

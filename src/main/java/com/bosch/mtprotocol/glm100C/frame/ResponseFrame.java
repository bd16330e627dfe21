package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.field.StatusField;

public class ResponseFrame extends FrameBase {

    private int status;

    private StatusField info = new StatusField();


    public ResponseFrame(int cap) {
        super(cap);
    }


    public void setInfo(StatusField info) {
        this.info = info;
    }

    /**
     * Length-field width set by the parser; the encoder picks the response layout from it.
     */
    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public StatusField getInfo() {
        return info;
    }
}

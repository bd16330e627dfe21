/*
 * Frame carrying a header byte whose mode and sent width the encoder reads to pick the layout.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.field.IntField;

public class RequestFrame extends FrameBase {

    private IntField header = new IntField();

    public RequestFrame(int cap) {
        super(cap);
    }

    public void setSize(int s) {
        header.setValue(s);
    }

    public IntField getHeader() {
        return header;
    }
}

/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** One recognised character with its box; uncertain when the engine's confidence was low. */
public final class MocrCharacter implements Cloneable, Serializable {
    private static final long serialVersionUID = 1;

    private char _unicode;
    private Rect _rect;
    private boolean _isUncertain;

    MocrCharacter(char unicode, Rect rect, boolean isUncertain) {
        _unicode = unicode;
        _rect = rect;
        _isUncertain = isUncertain;
    }

    public char getUnicode() {
        return _unicode;
    }

    public Rect getRect() {
        return _rect;
    }

    public boolean isUncertain() {
        return _isUncertain;
    }

    @Override
    public Object clone() {
        return new MocrCharacter(_unicode, new Rect(_rect), _isUncertain);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeChar(_unicode);
        out.writeInt(_rect.left);
        out.writeInt(_rect.top);
        out.writeInt(_rect.right);
        out.writeInt(_rect.bottom);
        out.writeBoolean(_isUncertain);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        _unicode = in.readChar();
        _rect = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        _isUncertain = in.readBoolean();
    }
}

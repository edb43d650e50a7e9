package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The class represents a word information object model. 
 * Word info contains a set of WordVariant candidates to this word and additional information.
 * also includes bounding rect and other information 
 */
public final class MocrWordInfo implements Cloneable, Serializable {
    /**
     * Bump this when the writeObject/readObject stream layout changes.
     */
    private static final long serialVersionUID = 1;

    private ArrayList<MocrWordVariant> _wordVariants = new ArrayList<MocrWordVariant>();
    private int _attributes = 0;
    private Rect _rect = new Rect();
    private int _smallLetterHeight = 0;

    MocrWordInfo() {
    }

    /**
     * Get all possible variants of this word
     *  
     * @return all possible variants of this word
     */
    public Collection<MocrWordVariant> getWordVariants() {
        // Returns the live list of variants, not a copy.
        return _wordVariants;
    }

    /**
     * Get attributes of this word
     * 
     * @return attributes of this word
     */
    public int getAttributes() {
        // This is a bit set of Attributes flags. Test a flag with (getAttributes() & flag) != 0.
        return _attributes;
    }

    /**
     * Get bounding rect of this word
     * 
     * @return bounding rect of this word
     */
    public Rect getRect() {
        return _rect;
    }

    /**
     * Get small letter height of this word
     * 
     * @return small letter height of this word
     */
    public int getSmallLetterHeight() {
        return _smallLetterHeight;
    }

    void addWordVariant(MocrWordVariant wordVariant) {
        _wordVariants.add(wordVariant);
    }

    void setAttributes(int attributes) {
        _attributes = attributes;
    }

    void setRect(int left, int top, int right, int bottom) {
        // A new Rect replaces the old one, so a Rect returned earlier by getRect() is not altered.
        _rect = new Rect(left, top, right, bottom);
    }

    void setSmallLetterHeight(int smallLetterHeight) {
        _smallLetterHeight = smallLetterHeight;
    }

    @Override
    public Object clone() {
        MocrWordInfo result = new MocrWordInfo();

        // Clone all word variants
        result._wordVariants.ensureCapacity(_wordVariants.size());
        for (MocrWordVariant wordVariant : _wordVariants) {
            MocrWordVariant wordVariantClone = (MocrWordVariant) wordVariant.clone();
            result.addWordVariant(wordVariantClone);
        }

        result._attributes = _attributes;
        // The Rect is copied so the clone does not share it with the original.
        result._rect = new Rect(_rect);
        result._smallLetterHeight = _smallLetterHeight;

        return result;
    }

    /**
     * Rect is written as left, top, right, bottom. readObject must read in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(_wordVariants);
        out.writeInt(_attributes);
        out.writeInt(_rect.left);
        out.writeInt(_rect.top);
        out.writeInt(_rect.right);
        out.writeInt(_rect.bottom);
        out.writeInt(_smallLetterHeight);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        _wordVariants = (ArrayList<MocrWordVariant>) in.readObject();
        _attributes = in.readInt();
        // Java evaluates arguments left to right, so the reads match the left, top, right, bottom
        // order written.
        _rect = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        _smallLetterHeight = in.readInt();
    }

    /**
     * Possible values of the word attributes 
     */
    public static final class Attributes {
        /**
         * The flags are distinct bits and may be combined, e.g. SPLIT_WORD | HYPHENATED_WORD = 12.
         */
        public static final int NOT_WORD = 2;
        public static final int SPLIT_WORD = 4;
        public static final int HYPHENATED_WORD = 8;
    }
}

/*
 * Models one recognized line of text as an ordered list of characters, a list of per-word entries,
 * a bounding rectangle and a baseline value. Package-private mutators build an instance, and
 * getText caches the concatenated character text until another character is added. toString prints
 * word candidates, clone copies the whole tree, and custom serialization writes the rectangle as
 * four ints.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The class represents textline object model. One textline - one line of text. 
 */
public final class MocrTextLine implements Cloneable, Serializable {
    private static final long serialVersionUID = 2;

    /**
     * Cached result of getText, where null means it must be rebuilt from the characters.
     */
    private String _text = null;
    private ArrayList<MocrCharacter> _characters = new ArrayList<MocrCharacter>();
    private ArrayList<MocrWordInfo> _wordsInfo = new ArrayList<MocrWordInfo>();
    private Rect _rect = new Rect();
    private int _baseLine = 0;
    
    MocrTextLine() {
    }

    /**
     * Get all characters in this MocrTextLine
     * @return  all characters in this MocrTextLine
     */
    public Collection<MocrCharacter> getCharacters() {
        return _characters;
    }

    /**
     * Get information about all words in this MocrTextLine
     * @return  Collection of MocrWordInfo, that represents words information
     */
    public Collection<MocrWordInfo> getWordsInfo() {
        return _wordsInfo;
    }

    /**
     * Get bounding rectangle of this MocrTextLine 
     * @return  bounding rectangle
     */
    public Rect getRect() {
        return _rect;
    }

    /**
     * Returns string representation of MocrTextLine. 
     * @return  string representation of MocrTextLine
     */
    public String getText() {
        // Builds the text lazily by concatenating each character's Unicode in list order, so
        // characters 'a' and 'b' give "ab". With no characters it caches an empty string.
        if (_text == null) {
            _text = new String();
            for (MocrCharacter character : _characters)
                _text += character.getUnicode();
        }
        return _text;
    }
    
    void addCharacter(MocrCharacter character) {
        _characters.add(character);
        // Clears the cache so the next getText includes the new character.
        _text = null;
    }
    
    void addWordInfo(MocrWordInfo wordInfo) {
        _wordsInfo.add(wordInfo);
    }
    
    void setRect(Rect rect) {
        _rect = rect;
    }
    
    void setRect(int left, int top, int right, int bottom) {
        _rect = new Rect(left, top, right, bottom);
    }

    void setBaseLine(int baseLine) {
        _baseLine = baseLine;
    }

    /**
     * Returns string representation of MocrTextLine together with information
     * about all words in this MocrTextLine
     */
    @Override
    public String toString() {
        // With no word entries the output is just the line text, with no "Text:" prefix.
        if (_wordsInfo.isEmpty())
            return getText();
        
        StringBuilder result = new StringBuilder();
        
        // Add text representation
        result.append("Text: ").append(getText()).append('\n');
        
        // Add information about all words
        result.append("Words info:\n");
        for (MocrWordInfo wordInfo : _wordsInfo) {
            // Entries carrying the NOT_WORD bit (value 2) are left out of the listing.
            if ((wordInfo.getAttributes() & MocrWordInfo.Attributes.NOT_WORD) != 0)
                continue;

            // The first pass prints the ORIGINAL variants. The second pass prints every other
            // variant after a type label, so one word might print as " went PF:go".
            for (MocrWordVariant wordVariant : wordInfo.getWordVariants())
                if (wordVariant.getWordVariantType() == MocrWordVariant.WordVariantType.ORIGINAL)
                    result.append(' ').append(wordVariant.getWord());

            for (MocrWordVariant wordVariant : wordInfo.getWordVariants()) {
                if (wordVariant.getWordVariantType() != MocrWordVariant.WordVariantType.ORIGINAL) {
                    String wordVariantType = null;
                    // Only PRIMARY_FORM gets a label here.
                    if (wordVariant.getWordVariantType() == MocrWordVariant.WordVariantType.PRIMARY_FORM)
                        wordVariantType = "PF";
                    result.append(' ').append(wordVariantType).append(':').append(wordVariant.getWord());
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
    
    @Override public Object clone() {
        MocrTextLine result = new MocrTextLine();
        
        // Clone characters
        result._characters.ensureCapacity(_characters.size());
        // Each character is cloned and added through addCharacter, which leaves the copy's text
        // cache null so it is rebuilt from the cloned characters.
        for (Iterator iterator = _characters.iterator(); iterator.hasNext();) {
            MocrCharacter characterClone = (MocrCharacter)((MocrCharacter)iterator.next()).clone();
            result.addCharacter(characterClone);
        }

        // Clone words info
        result._wordsInfo.ensureCapacity(_wordsInfo.size());
        for (Iterator iterator = _wordsInfo.iterator(); iterator.hasNext();) {
            MocrWordInfo wordInfoClone = (MocrWordInfo)((MocrWordInfo)iterator.next()).clone();
            result.addWordInfo(wordInfoClone);
        }
        
        // A new Rect is made so that changing one line's rectangle doesn't move the other's. The
        // cached text is not copied.
        result._rect = new Rect(_rect);
        result._baseLine = _baseLine;
        
        return result;
    }
    
    /**
     * The fields are written in a fixed order that readObject must read back in exactly the same
     * sequence.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(_characters);
        out.writeObject(_wordsInfo);
        out.writeInt(_rect.left);
        out.writeInt(_rect.top);
        out.writeInt(_rect.right);
        out.writeInt(_rect.bottom);
        out.writeInt(_baseLine);
    }
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        _characters = (ArrayList<MocrCharacter>)in.readObject();
        _wordsInfo = (ArrayList<MocrWordInfo>)in.readObject();
		// The rectangle is rebuilt from the four ints in left, top, right, bottom order. The text
		// cache is not restored, so getText recomputes it.
		_rect = new Rect();
        _rect.left = in.readInt();
        _rect.top = in.readInt();
        _rect.right = in.readInt();
        _rect.bottom = in.readInt();
        _baseLine = in.readInt();
	}
}

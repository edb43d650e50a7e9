/*
 * An editor item that carries a piece of text and its type.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;

class Word implements EditorItem {
	
	private String _text;
	private EditorItem.Type _type;
	
	public Word(String text, EditorItem.Type type) throws IllegalArgumentException {
		if(text == null && type == EditorItem.Type.WORD) {throw new IllegalArgumentException("Text cannot be null!");}
		_type = type;
		// White space is always stored as a single space, whatever text was passed, and only the
		// WORD type rejects null text.
		if(_type == EditorItem.Type.WHITE_SPACE) {
			_text = " "; 
		} else {
			_text = text;
		}
	}
	
	public int length() {
		return _text.length();
	}

	public Type getType() {
		return _type;
	}
	
	public String toString() {
		return _text;
	}

}

/*
 * Holds a set of alternative edits for one span, firstPos to lastPos, of a
 * DictationEditBufferImpl. Items common to every alternative arrive through addEntry,
 * per-alternative tokens through addTokens, and choose writes one alternative back into the parent
 * buffer. The stamp taken at creation ties the set to one state of the buffer, so choose refuses
 * to act once the buffer's stamp differs.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoice;
import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoices;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

class AlterChoicesImpl implements AlterChoices {
	
	private ArrayList<AlterChoice> _alternativesList;
	private boolean _clean = false;
	private DictationEditBufferImpl _parent;
	private long _firstPos;
	private long _lastPos;
	private final long _stamp;
	
	
	/**
	 * Starts with size empty alternatives so that addTokens can fill them by index.
	 */
	public AlterChoicesImpl(DictationEditBufferImpl parent, int size, long firstPos, long lastPos, long stamp) {
			_stamp = stamp;
			_alternativesList = new ArrayList<AlterChoice>(size);
			for (int i = 0; i < size; i++) {
				_alternativesList.add(i, new AlterChoiceImpl());
			}
			_parent = parent;
			_firstPos = firstPos;
			_lastPos = lastPos;
			
	}
	
	public void choose(int alternativeId) {
		if(alternativeId < 0 || alternativeId >= _alternativesList.size()) {
			throw new IndexOutOfBoundsException("Index provided is not within range.");
		}
		AlterChoiceImpl choice = (AlterChoiceImpl) _alternativesList.get(alternativeId);
		// This check comes after the index check, so a bad index throws IndexOutOfBoundsException
		// even when the set is stale.
		if (!_parent.compareStamp(_stamp)) {
			throw new IllegalStateException("The DictationEditBuffer has been modified since this" +
					" AlterChoices object was created.");
		}
		
		_parent.replaceItems(_firstPos, _lastPos, choice.getItems());
	}

	public String[] toStringArray() {
		String[] ret = new String[size()];
		for (int i = 0; i < size(); i++) {
			ret[i] = getChoiceAt(i).toString();
		}
		return ret;
	}

	public int size() {
		return _alternativesList.size();
	
	}

	public AlterChoice getChoiceAt(int index) {
		// Returns null when the index is out of range, unlike choose, which throws.
		return index >=0 && index < _alternativesList.size() ? _alternativesList.get(index) : null;
	}

	public void addEntry(EditorItem entry) {
		// Any addition can create new duplicates, so the cached clean state is dropped.
		_clean = false;
		addToAll(entry);
	}

	public void addTokens(int index, ArrayList<Token> tokens) {
		_clean = false;
		AlterChoiceImpl alterChoice = (AlterChoiceImpl)_alternativesList.get(index);
		alterChoice.addTokens(tokens);	
	}

	private void addToAll(EditorItem toAdd) {
		for (AlterChoice alt : _alternativesList) {
			AlterChoiceImpl choice = (AlterChoiceImpl)alt;
			choice.add(toAdd);
		}
		
	}

	/**
	 * Keeps the first alternative with each distinct text, in order, so texts A, B, A, C become A,
	 * B, C and later indexes shift. Skipped when the list is already clean or holds one entry or
	 * none.
	 */
	public void removeDuplicates() {
		
		if (_clean || _alternativesList.size() <= 1) {
			return;
		} else {
			
			ArrayList<AlterChoice> cleanAlternativesList = new ArrayList<AlterChoice>();
			ArrayList<String> alreadyAdded = new ArrayList<String>();
			
			cleanAlternativesList.add(_alternativesList.get(0));
			alreadyAdded.add(_alternativesList.get(0).toString());
			
			for(int i = 1; i <_alternativesList.size(); i++) {
				AlterChoice choice = _alternativesList.get(i);
				if (!alreadyAdded.contains(choice.toString())) {
					cleanAlternativesList.add(choice);
					alreadyAdded.add(choice.toString());
				}
			}
			
			_alternativesList = cleanAlternativesList;
			_clean = true;
		}	
	}
}

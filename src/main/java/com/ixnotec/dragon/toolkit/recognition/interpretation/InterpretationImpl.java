/*
 * Holds one recognition interpretation: a confidence score fixed at construction, raw pieces
 * appended in order, named slots, a slot type string and an optional inner sentence that supplies
 * the text form. Each slot is recorded both in an insertion-ordered list and in a name-keyed map,
 * so getSlots and getSlot read the same slots.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the Interpretation interface.
 */
public class InterpretationImpl extends SentenceImpl implements Interpretation {

	
	private final List<RawPiece> _pieceList = new ArrayList<RawPiece>();
	private final List<Slot> _slots = new ArrayList<Slot>();
	/**
	 * If a name is added twice, the map keeps only the later slot while _slots keeps both, so
	 * getSlot returns the newest one.
	 */
	private final Map<String, Slot> _slotMap = new HashMap<String, Slot>();
	private final double _confidenceScore;
	private SentenceImpl _innerSentence;
	private String _slotType;
	
	public InterpretationImpl(double confidenceScore) {
		super();
		_confidenceScore = confidenceScore;
	}

	@Override
	public List<RawPiece> getRecognitionPieces() {
		// Returns the field itself, so the caller sees pieces added later through addPiece.
		return _pieceList;
	}
	
	public SentenceImpl getInnerSentence() {
		return _innerSentence;
	}
	
	public void setInnerSentence(SentenceImpl innerSentence) {
		_innerSentence = innerSentence;
	}
	
	public void addPiece(RawPiece piece) {
		_pieceList.add(piece);
	}

	public void addSlot(String name, String value, double confidenceScore) {
		Slot slot = new Slot(name, value, confidenceScore);
		_slots.add(slot);
		_slotMap.put(name, slot);
	}

	public void addSlot(String name, DictationResult value) {
		Slot slot = new Slot(name, value);
		_slots.add(slot);
		_slotMap.put(name, slot);
	}
	
	public void setSlotType(String type) {
		_slotType = type;
	}

	@Override
	public List<Slot> getSlots() {
		return _slots;
	}

	@Override
	public Slot getSlot(String name) {
		return _slotMap.get(name);
	}
	
	@Override
	public String getRecogType() {
		// Null until setSlotType has been called.
		return _slotType;
	}

	@Override
	public double getConfidenceScore() {
		return _confidenceScore;
	}

	@Override
	public String toString() {
		// Without an inner sentence this gives an empty string rather than the superclass's text.
		return (_innerSentence != null) ? _innerSentence.toString() : "";
	}
}

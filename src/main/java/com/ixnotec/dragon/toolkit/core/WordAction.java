/*
 * Pairs a Word with an add, remove or update code and moves lists of these pairs through an object
 * stream. writeListTo writes a count, then for each item its action byte followed by the word's
 * own fields. readListFrom and readPersistentListFrom read the same layout back in order, into an
 * ArrayList or into a persistent TreePVector.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.pcollections.TreePVector;

public class WordAction implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final byte ADD = 1;
	public static final byte REMOVE = 2;
	public static final byte UPDATE = 3;

	private final Word _word;
	private final byte _action;

	/** Construct a WordAction with action ADD or REMOVE.
	 * @param word word associate with the action.
	 * @param action true for ADD, false for REMOVE.
	 *  */
	public WordAction(Word word, boolean action) {
		this._word = word;
		// The boolean constructor can only produce ADD or REMOVE, never UPDATE.
		this._action = (action) ? (ADD) : (REMOVE);
	}

	public WordAction(Word word, byte action) {
		// Codes other than ADD, REMOVE and UPDATE fail the state check.
		Checker.checkState(this, action == ADD || action == REMOVE || action == UPDATE, "Invalid action");
		this._word = word;
		this._action = action;
	}

	/**
	 * The action byte read here is not checked against the three codes.
	 */
	WordAction(ObjectInputStream in) throws IOException {
		_action = in.readByte();
		_word = new Word(in);
	}

	public Word getWord() {
		return _word;
	}

	public boolean isAdded() {
		return _action == ADD;
	}

	public int getAction() {
		return _action;
	}

	public String getActionString() {
		String actionString;
		if (_action == ADD) {
			actionString = "add";
		} else if (_action == REMOVE) {
			actionString = "remove";
		} else if (_action == UPDATE) {
			actionString = "update";
		} else {
			// Reached only for a code that bypassed the constructor check, which can happen only
			// through the stream constructor.
			actionString = null;
			Checker.checkState(this, false, "invalid action");
		}

		return actionString;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WordAction)) {
			return false;
		}
		WordAction other = (WordAction) obj;
		return (_action == other._action && _word.equals(other._word));
	}

	@Override
	public String toString() {
		return "[Word:" + _word + ", Action:" + _action + "]";
	}

	@Override
	public int hashCode() {
		// Combines the word's hash with the code; a word hashing to h with ADD gives h * 31 + 1.
		int result = _word.hashCode();
		result = result * 31 + _action;
		return result;
	}

	void writeTo(ObjectOutputStream out) throws IOException {
		out.writeByte(_action);
		_word.writeTo(out);
	}

	public static void writeListTo(List<WordAction> list, ObjectOutputStream out) throws IOException {
		out.writeInt(list.size());
		for (WordAction wordAction : list) {
			wordAction.writeTo(out);
		}
	}

	public static List<WordAction> readListFrom(ObjectInputStream in) throws IOException {
		// A negative count makes the ArrayList constructor throw IllegalArgumentException; zero
		// gives an empty list.
		int count = in.readInt();

		List<WordAction> list = new ArrayList<WordAction>(count);

		while (count-- > 0) {
			list.add(new WordAction(in));
		}

		return list;
	}

	public static TreePVector<WordAction> readPersistentListFrom(ObjectInputStream in) throws IOException {
		int count = in.readInt();
		TreePVector<WordAction> list = TreePVector.empty();

		while (count-- > 0) {
			// Each plus returns a new vector with the item appended, so the result keeps stream
			// order; a count of zero or less leaves it empty.
			list = list.plus(new WordAction(in));
		}

		return list;
	}
}

package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DynamicSlot is a collection of Word objects which may be added to a WordSlot definition allowing the Recognizer instance
 * to recognize here words and wordlists.
 */
public class DynamicSlot implements JSONCompliant {
	/**
	 * Words are kept in insertion order and may repeat; the same Word can be added more than once.
	 */
	private final List<Word> _words;
	private final List<WordList> _wordLists;
	private final String _domain;
	private final String _id;
	private final int _rebuildMode;

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Unique name of the DynamicSlot which may be used in Recognizer.WordSlot
	 */
	public DynamicSlot(String id) {
		// Defaults to the "normal" domain and the skip-existing rebuild mode.
		this(id, Domains.DYNAMICSLOT_NORMAL, RebuildModes.DYNAMICSLOT_REBUILD_SKIP_EXISTING);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Unique name of the DynamicSlot which may be used in Recognizer.WordSlot
	 * @param domain
	 *            Domain of the DynamicSlot which gets translated to a Vocon audio tuner. This is used to specify the audio
	 *            span of the words added. See Nuance documentation for more details.
	 */
	public DynamicSlot(String id, String domain) {
		this(id, domain, RebuildModes.DYNAMICSLOT_REBUILD_SKIP_EXISTING);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Unique name of the DynamicSlot which may be used in Recognizer.WordSlot
	 * @param domain
	 *            Domain of the DynamicSlot which gets translated to a Vocon audio tuner. This is used to specify the audio
	 *            span of the words added. See Nuance documentation for more details.
	 * @param rebuildMode
	 *            Rebuild optimization mode of the DynamicSlot when Recognizer.DynamicSlotDelegate.
	 *            rebuildDynamicSlotWord() is called. For more information about this mode refer to Nuance documentation.
	 */
	public DynamicSlot(String id, String domain, int rebuildMode) {
		// Both strings are checked before any field is set. rebuildMode is not checked, so any int
		// is accepted.
		Checker.checkStringArgsForAllNullOrEmpty("id", id);
		Checker.checkStringArgsForAllNullOrEmpty("domain", domain);
		_id = id;
		_words = new ArrayList<Word>();
		_wordLists = new ArrayList<WordList>();
		_domain = domain;
		_rebuildMode = rebuildMode;
	}

	/**
	 * Returns a copy of this DynamicSlot; the words and word lists themselves are shared.
	 */
	public DynamicSlot copy() {
		// The new lists keep later adds or removes on the copy apart from this slot, but the Word
		// and WordList objects are shared.
		DynamicSlot copy = new DynamicSlot(_id, _domain, _rebuildMode);
		copy._words.addAll(_words);
		copy._wordLists.addAll(_wordLists);

		return copy;
	}

	/**
	 * The id of the DynamicSlot
	 */
	public String getId() {
		return _id;
	}

	/**
	 * The domain of the DynamicSlot
	 */
	public String getDomain() {
		return _domain;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_domain == null) ? 0 : _domain.hashCode());
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		result = prime * result + _rebuildMode;
		// The hash covers the mutable word lists, so it changes whenever words are added or
		// removed. Don't mutate a slot while it is a key in a hash-based collection.
		result = prime * result + ((_wordLists == null) ? 0 : _wordLists.hashCode());
		result = prime * result + ((_words == null) ? 0 : _words.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final DynamicSlot other = (DynamicSlot)obj;
		if (_domain == null) {
			if (other._domain != null) return false;
		} else if (!_domain.equals(other._domain)) return false;
		if (_id == null) {
			if (other._id != null) return false;
		} else if (!_id.equals(other._id)) return false;
		if (_rebuildMode != other._rebuildMode) return false;
		if (_wordLists == null) {
			if (other._wordLists != null) return false;
		} else if (!_wordLists.equals(other._wordLists)) return false;
		if (_words == null) {
			if (other._words != null) return false;
		} else if (!_words.equals(other._words)) return false;
		return true;
	}

	/**
	 * Internal.
	 */
	public int getRebuildType() {
		// A full rebuild is forced if the slot's mode is FULL or any attached word list requires a
		// full update. Otherwise the configured mode is returned.
		if (_rebuildMode == RebuildModes.DYNAMICSLOT_REBUILD_FULL) {
			return RebuildModes.DYNAMICSLOT_REBUILD_FULL;
		} else {
			for (WordList wordList : _wordLists) {
				if (wordList.fullUpdateRequired()) return RebuildModes.DYNAMICSLOT_REBUILD_FULL;
			}
			return _rebuildMode;
		}
	}

	/**
	 * Internal.
	 */
	public WordIterator getWords(boolean rebuild) {
		// Word lists give their full contents on a requested rebuild or a full rebuild, and only
		// their modified entries otherwise.
		boolean manageWordListIterators = rebuild || getRebuildType() == RebuildModes.DYNAMICSLOT_REBUILD_FULL;
		return new WordIterator(_words, _wordLists, manageWordListIterators);
	}

	/**
	 * Internal.
	 */
	public boolean hasWordList() {
		return !_wordLists.isEmpty();
	}

	/**
	 * Attach a WordList object to this DynamicSlot
	 */
	public void attachWordList(WordList wordList) {
		// Word lists are de-duplicated by equals, so attaching the same list twice has no effect.
		// Plain words are not de-duplicated.
		if (!_wordLists.contains(wordList)) _wordLists.add(wordList);
	}

	/**
	 * Add a word to this DynamicSlot
	 */
	public void addWord(Word word) {
		Checker.checkArgForNull("word", word);
		// Duplicates are allowed, and each copy is iterated separately.
		_words.add(word);
	}

	/**
	 * Add multiple words to this DynamicSlot
	 */
	public void addWords(Iterable<Word> words) {
		Checker.checkArgForNull("words", words);
		// Unlike addWord, single elements are not null-checked. A null entry ends WordIterator
		// output at that point.
		for (Word word : words)
			_words.add(word);
	}

	/**
	 * Remove multiple words from this DynamicSlot
	 */
	public void removeWords(Iterable<Word> words) {
		Checker.checkArgForNull("words", words);
		// List.remove drops only the first equal occurrence of each given word.
		for (Word word : words)
			_words.remove(word);
	}

	/**
	 * Remove all the words from this DynamicSlot
	 */
	public void clear() {
		// Only plain words are cleared; attached word lists stay attached.
		_words.clear();
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		o.tryPut(JSON_KEY_ID, _id);
		o.tryPut(JSON_KEY_DOMAIN, _domain);
		o.tryPut(JSON_KEY_REBUILD_MODE, _rebuildMode);
		// Only plain words are serialized. Attached word lists are not written, so createFromJSON
		// restores words only.
		JSONArray words = new JSONArray();
		for (Word word : _words) {
			words.put(word.toJSON());
		}
		o.tryPut(JSON_KEY_WORDS, words);
		return o;
	}

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_DOMAIN = "domain";
	private static final String JSON_KEY_REBUILD_MODE = "rebuildmode";
	private static final String JSON_KEY_WORDS = "words";

	public static DynamicSlot createFromJSON(org.json.JSONObject json) throws JSONException {
		String id = json.getString(JSON_KEY_ID);
		String domain = json.getString(JSON_KEY_DOMAIN);
		// All four keys are required; a missing one makes the org.json getter throw JSONException.
		int rebuildMode = json.getInt(JSON_KEY_REBUILD_MODE);
		DynamicSlot ret = new DynamicSlot(id, domain, rebuildMode);
		org.json.JSONArray words = json.getJSONArray(JSON_KEY_WORDS);
		int size = words.length();
		for (int i = 0; i < size; i++) {
			ret.addWord(Word.createFromJSON(words.getJSONObject(i)));
		}
		return ret;
	}

	/**
	 * Internal.
	 */
	public static final class RebuildModes {
		/**
		 * Dynamic slot rebuild where all words and word classes are freed in the rebuild
		 */
		public static final int DYNAMICSLOT_REBUILD_FULL = 0;
		/**
		 * Dynamic slot rebuild only modified words/word classes and keep existing words/word classes
		 */
		public static final int DYNAMICSLOT_REBUILD_UPDATE = 1;
		/**
		 * Dynamic slot rebuild new words/word classes and keep existing ones
		 */
		public static final int DYNAMICSLOT_REBUILD_SKIP_EXISTING = 2;
	}

	/**
	 * Predefined domains on which the audio training/tuning is based on. The audio training/tunings associated by these domains
	 * are packaged into the acoustic modules.
	 */
	public static final class Domains {
		public static final String DYNAMICSLOT_NORMAL = "normal";
		public static final String DYNAMICSLOT_TITLE = "title";
		public static final String DYNAMICSLOT_NAME = "name";
		public static final String DYNAMICSLOT_ARTIST = "artist";
		public static final String DYNAMICSLOT_ALBUM = "album";
	}

	/**
	 * Yields every plain word first, each as an add action. It then drains each word list iterator
	 * in attach order.
	 */
	public static class WordIterator {
		private final LinkedList<Word> _words;
		private final LinkedList<WordList.WordIterator> _wordListIterators;
		private final LinkedList<WordList.WordIterator> _completedWordListIterators;
		private WordAction _next;

		private WordIterator(List<Word> words, List<WordList> wordLists, boolean manageWordLists) {
			_words = new LinkedList<Word>();
			_wordListIterators = new LinkedList<WordList.WordIterator>();
			_completedWordListIterators = new LinkedList<WordList.WordIterator>();

			// The inputs are copied, so later changes to the slot's own lists don't affect this
			// iterator.
			if (words != null) _words.addAll(words);
			if (wordLists != null) {
				for (WordList wordList : wordLists) {
					WordList.WordIterator iterator;
					if (manageWordLists) {
						iterator = wordList.getFullIterator();
					} else {
						iterator = wordList.getModifiedIterator();
					}
					_wordListIterators.add(iterator);
				}
			}

			// One action is fetched ahead so that hasNext only has to test _next.
			_next = getNextWord();
		}

		public WordAction getNext() {
			WordAction word = _next;
			if (_next != null) {
				_next = getNextWord();
			}
			return word;
		}

		public boolean hasNext() {
			return _next != null;
		}

		/**
		 * Call this only once iteration is exhausted; the assert fails while any word list
		 * iterator is still pending. Each completed list then commits or rolls back its changes
		 * according to success.
		 */
		public void finished(boolean success) {
			Assert.assertTrue(_wordListIterators.isEmpty());
			for (WordList.WordIterator iterator : _completedWordListIterators) {
				if (success) {
					iterator.acceptChanges();
				} else {
					iterator.discardChanges();
				}
			}
		}

		private WordAction getNextWord() {
			if (!_words.isEmpty()) {
				Word word = _words.remove();
				// A null element ends iteration here, even if more words or word lists remain.
				if (word == null) return null;
				return new WordAction(word, true);
			} else {
				for (;;) {
					if (_wordListIterators.isEmpty()) return null;
					WordAction word = null;
					if (_wordListIterators.getFirst().hasNext()) {
						word = _wordListIterators.getFirst().next();
					}
					if (word != null) return word;
					// An exhausted list iterator is moved to the completed list so that finished()
					// can accept or discard its changes.
					_completedWordListIterators.add(_wordListIterators.remove());
				}
			}
		}
	}
}

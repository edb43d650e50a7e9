/*
 * Wraps a fixed list of word actions as a WordList that is either a full replacement or a set of
 * changes, chosen by clearAll. With clearAll set, only the full iterator exists; otherwise only
 * the modified iterator exists, and both walk the same list. The checksums are passed through
 * unchanged, and remove, accept and discard do nothing.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.Iterator;
import java.util.List;

public class SimpleWordList extends WordList {

	/**
	 * Stored as given, not copied, so later changes to the caller's list show up in new iterators.
	 */
	private final List<WordAction>	_list;
	private final boolean			_clearAll;
	private final int				_acceptedChecksum;
	private final int				_checksum;

	public SimpleWordList(List<WordAction> list, boolean clearAll, int acceptedChecksum, int newChecksum) {
		Checker.checkArgForNull("list", list);
		_list = list;
		_clearAll = clearAll;
		_acceptedChecksum = acceptedChecksum;
		_checksum = newChecksum;
	}

	@Override
	public WordIterator getFullIterator() {
		// Returns null when the list holds changes rather than a full set, so callers must check
		// fullUpdateRequired first.
		return (_clearAll) ? new SimpleWordIterator() : null;
	}

	@Override
	public WordIterator getModifiedIterator() {
		return (_clearAll) ? null : new SimpleWordIterator();
	}

	@Override
	public boolean fullUpdateRequired() {
		return _clearAll;
	}
	
	@Override
	public int getAcceptedChecksum() {
		return _acceptedChecksum;
	}

	private class SimpleWordIterator implements WordIterator {
		private final Iterator<WordAction>	_it;
		
		public SimpleWordIterator() {
			_it = _list.iterator();
		}

		@Override
		public boolean hasNext() {
			return _it.hasNext();
		}

		@Override
		public WordAction next() {
			return _it.next();
		}
		
		@Override
		public void remove() {}

		@Override
		public void acceptChanges() {}

		@Override
		public void discardChanges() {}

		@Override
		public int getCount() {
			return _list.size();
		}
		
		@Override
		public int getChecksum() {
			// The new checksum given to the constructor, the same for every iterator.
			return _checksum;
		}
		
	}
}

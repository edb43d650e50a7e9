/*
 * Describes a grammar of fixed strings as the dictionary a request sends in its grammar_list,
 * typed "instant_item_list", with the items kept in their given order.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.List;

class TemporaryItemList implements GrammarDefinition {

	private List<String> m_items;
	private String m_id;
	
	TemporaryItemList(List<String> items, String id) {
		super();
		this.m_items = items;
		this.m_id = id;
	}
	
	@Override
	public Data.Dictionary getDictionary() {
		Data.Dictionary grammarDict = new Data.Dictionary();
		grammarDict.put("id", m_id);
		grammarDict.put("type", "instant_item_list");
		
		Data.Sequence itemSequence = new Data.Sequence();
		// The item list must not be null, because it is iterated directly.
		for (String item : m_items) {
			itemSequence.add(item);
		}
		grammarDict.put("item_list", itemSequence);
		
		return grammarDict;
	}

}

/*
 * Keeps an ordered list of drawable and name pairs, added one at a time and read back by index.
 */
package com.youdao.translator.data;

import java.util.ArrayList;

public class SelectionModel {

	private ArrayList<SelectionItem> items = new ArrayList<SelectionItem>();
	
	public void addItem(int drawable, String name) {
		SelectionItem s = new SelectionItem();
		s.drawable = drawable;
		s.name = name;
		items.add(s);
	}
	
	/**
	 * index must be below the number of items added so far, or ArrayList.get throws.
	 */
	public int getDrawable(int index) {
		return items.get(index).drawable;
	}
	
	public String getName(int index) {
		return items.get(index).name;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<SelectionItem> getItems() {
		return items;
	}
	
	public class SelectionItem {
		public int drawable;
		public String name;
	}
}

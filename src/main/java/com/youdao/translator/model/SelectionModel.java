/*
 * Ordered list of icon resource and name pairs; positions follow insertion order, and an
 * out-of-range position throws IndexOutOfBoundsException.
 */
package com.youdao.translator.model;

import java.util.ArrayList;

public class SelectionModel {
    private ArrayList<SelectionItem> items = new ArrayList<>();
    public void addItem(int res, String name){
        SelectionItem item = new SelectionItem();
        item.drawable = res;
        item.name = name;
        items.add(item);
    }
    public int getDrawable(int position){
        return items.get(position).drawable;
    }
    public String getName(int position){
        return items.get(position).name;
    }
    public ArrayList<SelectionItem> getItems(){
        // Returns the live list, so changes made by callers alter this model.
        return items;
    }
    public class SelectionItem{
        public int drawable;
        public String name;

    }

}

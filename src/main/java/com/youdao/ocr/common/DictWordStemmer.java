/*
 * Reduces an English word form to a guessed base form by its ending. The constructor classifies
 * the word by suffix and runs one rewrite step, leaving the stem in result for toString. Some
 * branches also set a flag that hasDup reads. An empty or null word leaves result null.
 */
package com.youdao.ocr.common;

import android.text.TextUtils;

public class DictWordStemmer {
	private String result = null;

	private static final int TYPE_NONE=0;
	private static final int TYPE_PLURAL=1;
	private static final int TYPE_PAST_PARTICIPLE=2;
	private static final int TYPE_CONTINUOUS_TENSE=3;
	private static final int TYPE_COMPARATIVE_DEGREE=4;
	private boolean isDouble=false;
	
	public String toString(){
		return result;
	}
	public DictWordStemmer(String word) {
		if(!TextUtils.isEmpty(word)){
			result = word;
			processWord();
		}
	}
	
	/**
	 * Suffixes are checked in this order, so a word ending in s is always treated as plural, even
	 * when it also ends in "ers" or "ings".
	 */
	private int getType(String word){
		if(word.endsWith("s")){
			return TYPE_PLURAL;
		}else if(word.endsWith("ed")){
			return TYPE_PAST_PARTICIPLE;
		}else if(word.endsWith("ing")){
			return TYPE_CONTINUOUS_TENSE;
		}else if(word.endsWith("er") || word.endsWith("est")){
			return TYPE_COMPARATIVE_DEGREE;
		}else{
			return TYPE_NONE;
		}
	}
	
	/**
	 * Drops the final s, then handles a remaining e. "ie" becomes y (flies to fly), and "ve"
	 * becomes f and sets the flag (leaves to leaf). After "she", "che", "se", "ce" or "oe" the e
	 * is dropped (dishes to dish), and the flag is set for "se", "ce" and "oe". Other e endings
	 * stay, so cakes gives cake.
	 */
	private void processPlupar(){
		//s
		result = result.substring(0, result.length() - 1);
		if (result.endsWith("e")) {
			// ie->y
			if (result.endsWith("ie")) {
				result = result.substring(0, result.length() - 2) + "y";
			} else if ((!result.endsWith("se")) && (!result.endsWith("ce")) && (!result.endsWith("she"))
					&& (!result.endsWith("che")) && (!result.endsWith("oe"))) {
				// ve->f
				if (result.endsWith("ve")) {
					result = result.substring(0, result.length() - 2) + "f";
					setDouble(true);
				} else if (result.endsWith("zze")) {
					result = result.substring(0, result.length() - 2);
				}
			} else {
				if(result.endsWith("ce") || result.endsWith("oe") || result.endsWith("se"))
					setDouble(true);
				result = result.substring(0, result.length() - 1);
			}
		}
	}
	/**
	 * Only the five letters aeiou count as vowels, so y is treated as a consonant.
	 */
	private boolean isNotVowel(char c) {
		String s = "aeiou";
		return s.indexOf(c) == -1;
	}
	
	/**
	 * After removing "ed", a trailing i after a consonant becomes y (tried to try). A doubled last
	 * letter is halved (stopped to stop). Otherwise the stem is kept and the flag is set (walked
	 * to walk). Stems shorter than two letters are left as they are.
	 */
	private void processPast(){
		//ed
		result = result.substring(0, result.length() - 2);
		if(result.length() >= 2){
			if(result.charAt(result.length()-1)=='i' && isNotVowel(result.charAt(result.length()-2))){
				result = result.substring(0, result.length()-1) + "y";
			}else if(result.charAt(result.length()-1) == result.charAt(result.length()-2)){
				result = result.substring(0, result.length()-1);
			}else{
				setDouble(true);
			}	
		}
	}
	
	/**
	 * After removing "ing", a doubled last letter is halved (running to run), and a trailing y
	 * becomes "ie" (lying to lie). Any other stem gets an e appended (making to make).
	 */
	private void processContinuous(){
		//ing
		result = result.substring(0, result.length() - 3);
		if(result.length()>=2 && result.charAt(result.length()-1)==result.charAt(result.length()-2)){
			result = result.substring(0, result.length()-1);
		}else if(result.length()>=1 && result.charAt(result.length()-1) == 'y'){
			result = result.substring(0, result.length()-1) + "ie";
		}else{
			result +="e";
		}
	}
	
	/**
	 * Strips "er" or "est", then turns a trailing i into y (happier to happy) or halves a doubled
	 * last letter (biggest to big). Otherwise it sets the flag (faster to fast).
	 */
	private void processComparative(){
		//er|est
		if(result.endsWith("er")){
			result = result.substring(0, result.length()-2);
		}else if(result.endsWith("est")){
			result = result.substring(0, result.length()-3);
		}
		//ier est-->y
		if(result.length() >= 1 && result.charAt(result.length()-1)=='i'){
			result = result.substring(0, result.length()-1) + "y";
		}else if(result.length() >= 2 && result.charAt(result.length()-1) == result.charAt(result.length()-2)){
			result = result.substring(0, result.length()-1);
		}else{
			setDouble(true);
		}
	}
	
	private void processWord(){
		//s|ed|ing|er|est
		int type = getType(result);
		// Words with none of the suffixes match no case and keep their original form.
		switch(type){
			case TYPE_PLURAL:
				processPlupar();
				break;
			case TYPE_PAST_PARTICIPLE:
				processPast();
				break;
			case TYPE_CONTINUOUS_TENSE:
				processContinuous();
				break;
			case TYPE_COMPARATIVE_DEGREE:
				processComparative();
				break;
		}	
	}
	
	private void setDouble(boolean flag){
		isDouble = flag;
	}
	/**
	 * True once any branch that calls setDouble(true) has run; nothing ever sets the flag back to
	 * false.
	 */
	public boolean hasDup(){
		return isDouble;
	}
}

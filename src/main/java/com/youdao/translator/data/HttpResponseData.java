/*
 * Holds one lookup result in separate sections: a basic dictionary, Collins and 21st Century
 * entries, web translations, reference sentences, a translation field, a sentence list and an ad
 * sentence. A flag records whether the ad was shown. The two checks tell callers whether the basic
 * part and the extended part have any content.
 */
package com.youdao.translator.data;

import com.youdao.translator.data.result.Cen21DictField;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.DictField;
import com.youdao.translator.data.result.NetTransField;
import com.youdao.translator.data.result.RefSentenceField;
import com.youdao.translator.data.result.Sentence;

import java.util.List;

public class HttpResponseData {

	public DictField getDict() {
		return dict;
	}

	public void setDict(DictField dict) {
		this.dict = dict;
	}

	public CollinsDictField getCollinsDict() {
		return collinsDict;
	}

	public void setCollinsDict(CollinsDictField collinsDict) {
		this.collinsDict = collinsDict;
	}

	public Cen21DictField getCen21Dict() {
		return cen21Dict;
	}

	public void setCen21Dict(Cen21DictField cen21Dict) {
		this.cen21Dict = cen21Dict;
	}

	public NetTransField getNetTrans() {
		return netTrans;
	}

	public void setNetTrans(NetTransField netTrans) {
		this.netTrans = netTrans;
	}

	public RefSentenceField getRefSentence() {
		return refSentence;
	}

	public void setRefSentence(RefSentenceField refSentence) {
		this.refSentence = refSentence;
	}

	public Sentence getAd() {
		return ad;
	}

	public void setAd(Sentence ad) {
		this.ad = ad;
	}

	/**
	 * A dict whose phonetic is null counts as empty, even when its other parts are set.
	 */
	public boolean isDictResultNull() {
		if (dict == null
				|| dict.getPhonetic() == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when all four extended sections are null; fanyi, the sentence list and the ad are
	 * not checked, so they can be set while this still returns true.
	 */
	public boolean isExtResultNull() {
		if (collinsDict == null && cen21Dict == null
				&& netTrans == null && refSentence == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public FanyiField getFanyi() {
		return fanyi;
	}

	public void setFanyi(FanyiField fanyi) {
		this.fanyi = fanyi;
	}

	public void setSectenceList(List<Sentence> sectenceList) {
		this.sectenceList = sectenceList;
	}

	private FanyiField fanyi;
	private List<Sentence> sectenceList;
	private DictField dict;
	private CollinsDictField collinsDict;
	private Cen21DictField cen21Dict;
	private NetTransField netTrans;
	private RefSentenceField refSentence;
	private Sentence ad;

	/**
	 * Starts false on every new instance.
	 */
	private boolean isAdShown = false;
	public boolean isAdShown() {
		return isAdShown;
	}

	public void setAdShown(boolean isAdShown) {
		this.isAdShown = isAdShown;
	}

	

}

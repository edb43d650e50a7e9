/*
 * Holds one dictionary entry (word, phonetics, a pronunciation code, translation and synonym
 * lists, and optionally a stored JSON response) and converts it between several formats.
 * parseFromRaw splits a slash-delimited local lookup result into fields, parseFromJSON reads a
 * JSON word response and works out the pronunciation code from its speech fields, and create fills
 * the lists from serialized strings. getJSON returns an object keyed by "ec" or "ce" plus a
 * "simple" block; when no JSON is stored it falls back to ConverToJSON, which builds the same
 * shape from the fields. The getUKtype, getUStype and getTTStype helpers turn a pronunciation code
 * into the numbers written as "&type=N" into speech fields, which parseFromJSON reads back into a
 * code.
 */
package com.youdao.dict.model;

import android.text.TextUtils;

import com.youdao.dict.common.utils.ModelUtils;
import com.youdao.dict.common.utils.Util;
import com.youdao.dict.queryserver.local.SYDDictResult;
import com.youdao.translator.common.utils.LanguageUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YDLocalDictEntity implements Serializable {
	
	
	/**
	 * Pronunciation codes kept in phoneticType: digit 0 is TTS, 1 UK, 2 US and 3 both; the A or B
	 * suffix decides whether getUStype yields 2 or 3.
	 */
	public static final String PTYPE_TTS = "0";

	public static final String PTYPE_UK = "1";

	public static final String PTYPE_US = "2";

	public static final String PTYPE_UK_US = "3";

	public static final String PTYPE_US_A = "2A";

	public static final String PTYPE_UK_US_A = "3A";

	public static final String PTYPE_US_B = "2B";

	public static final String PTYPE_UK_US_B = "3B";
	
	/**
	 * Returns 1 for "1", "3", "3A" and "3B"; any other code, or null, gives -100, which callers
	 * treat as no UK audio because they compare against 1.
	 */
	public static int getUKtype(String type) {
		int ret = -100;
		if (null != type) {
			if (type.equals(PTYPE_UK) || type.equals(PTYPE_UK_US)
					|| type.equals(PTYPE_UK_US_A) || type.equals(PTYPE_UK_US_B)) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * "2", "3", "2A" and "3A" give 2, "2B" and "3B" give 3, and anything else or null gives -100;
	 * for example "3B" makes usspeech end in "&type=3".
	 */
	public static int getUStype(String type) {
		int ret = -100;
		if (null != type) {
			if (type.equals(PTYPE_US) || type.equals(PTYPE_UK_US)
					|| type.equals(PTYPE_US_A) || type.equals(PTYPE_UK_US_A)) {
				ret = 2;
			} else if (type.equals(PTYPE_US_B) || type.equals(PTYPE_UK_US_B)) {
				ret = 3;
			}
		}
		return ret;
	}

	/**
	 * Only code "0" gives 0, so plain "3" yields UK and US speech but no TTS speech.
	 */
	public static int getTTStype(String type) {
		int ret = -100;
		if (null != type) {
			if (type.equals(PTYPE_TTS)) {
				ret = 0;
			}
		}
		return ret;
	}


	public String word = null;
	public String phonetic = null;
	public String phoneticUK = null;
	public String phoneticUS = null;
	public String phoneticType = null;
	public Boolean pronoucer = true;
	
	/**
	 * Set by parseFromJSON only when parsing succeeds; while non-null, getJSON reuses it instead
	 * of rebuilding from the fields.
	 */
	public JSONObject json = null;
	public ArrayList<String> translations = new ArrayList<String>();
	public ArrayList<String> synonyms = new ArrayList<String>(1);
	
	/**
	 * Returns null for a null entity or an empty word, and also when any JSONException is raised
	 * while building; otherwise the result is {type: {word: [...], source: {...}}, simple: {word:
	 * [...]}}.
	 */
	public static JSONObject ConverToJSON(YDLocalDictEntity dict) {
		JSONObject ret = null;

		if (null == dict || TextUtils.isEmpty(dict.word)) {
			return null;
		}

		String type = getType(dict.word);

		ret = new JSONObject();
		try {
			JSONObject json = new JSONObject();
			//line 1
			JSONObject la = new JSONObject();
			String l = String.format("{\"l\": {\"i\": \"%s\"}}", dict.word);
			la.put("return-phrase", new JSONObject(l));
			
			// Speech values are the word plus "&type=" and the helper's number, so "apple" with
			// code "3A" gets ukspeech "apple&type=1" and usspeech "apple&type=2".
			if (getUKtype(dict.phoneticType) == 1) {
				la.put("ukspeech", dict.word + "&type=" + getUKtype(dict.phoneticType));
			}
			if (getUStype(dict.phoneticType) == 2 || getUStype(dict.phoneticType) == 3) {
				la.put("usspeech", dict.word + "&type=" + getUStype(dict.phoneticType));
			}
			if (getTTStype(dict.phoneticType) == 0) {
				la.put("speech", dict.word + "&type=" + getTTStype(dict.phoneticType));
			}
			
			
			la.put("ukphone", dict.phoneticUK);
			la.put("usphone", dict.phoneticUS);
			
			//line2
			JSONArray jarr = new JSONArray();
			// Set when there are no translations; trs then stays an empty array and the simple
			// block below gets blank speech and phone fields.
			boolean isNoDefination = false;
			if (dict.translations != null && dict.translations.size() > 0) {
				for (int i = 0; i < dict.translations.size(); ++i) {
					String lb = getTrans(dict.translations.get(i), type);
					jarr.put(new JSONObject(lb));
				}
			}
			else {
				isNoDefination = true;
			}
			
			la.put("trs", jarr);
			JSONArray ja = new JSONArray();
			ja.put(la);
			JSONObject s = new JSONObject();
			s.put("name", "Example Dictionary");
			s.put("url", "http://dict.example");
			json.put("word", ja);
			json.put("source", s);
			
			//line3
			JSONObject lc = new JSONObject();
			lc.put("return-phrase", dict.word);

			if (isNoDefination) {
				lc.put("ukspeech", "");
				lc.put("usspeech", "");
				lc.put("ukphone", "");
				lc.put("usphone", "");
				lc.put("phone", "");
			}
			else {
				if (getUKtype(dict.phoneticType) == 1) {
					lc.put("ukspeech", dict.word + "&type=" + getUKtype(dict.phoneticType));
				}
				if (getUStype(dict.phoneticType) == 2 || getUStype(dict.phoneticType) == 3) {
					lc.put("usspeech", dict.word + "&type=" + getUStype(dict.phoneticType));
				}
				if (getTTStype(dict.phoneticType) == 0) {
					lc.put("speech", dict.word + "&type=" + getTTStype(dict.phoneticType));
				}
				
				lc.put("ukphone", dict.phoneticUK);
				lc.put("usphone", dict.phoneticUS);
				lc.put("phone", dict.phonetic);
			}
			
			
			// org.json's parser accepts "=" as a key/value separator, so this text still parses
			// into {"word": [lc]}.
			String jec = String.format("{\"word\"=[%s]}", lc.toString());
			ret.put(type, json);
			ret.put("simple", new JSONObject(jec));
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}
	
	static final String beginReg = "{\"tr\":[{\"l\":{\"i\":[\"";
	static final String endReg = "\"]}}]}";
	/**
	 * For "ec" the whole string becomes one quoted item; for "ce" it is cut into runs of
	 * Util.isAlpha characters and other characters, keeping their order, with alpha runs turned
	 * into link objects; any other type gives null, though getType only returns these two.
	 */
	private static String getTrans(String s, String type) {
		String ret = null;

		if (type.equals("ec")) {
			ret = String.format("{\"tr\":[{\"l\":{\"i\":[%s]}}]}", JSONObject.quote(s));
		} else if (type.equals("ce")) {
			StringBuilder sbuli = new StringBuilder();
			StringBuilder sbuunl = new StringBuilder();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < s.length(); i++) {
				if (Util.isAlpha(s.charAt(i))) {
					sbuli.append(s.charAt(i));
					// A change of run kind flushes the other builder first, so items stay in the
					// order they appeared in the string.
					if (!TextUtils.isEmpty(sbuunl)) {
						ja.put(sbuunl.toString());
						sbuunl.setLength(0);
					}
				} else {
					sbuunl.append(s.charAt(i));
					if (!TextUtils.isEmpty(sbuli)) {
						ja.put(getLinkedWord(sbuli.toString()));
						sbuli.setLength(0);
					}
				}
			}

			// Each switch of run kind empties the other builder, so at most one of these two final
			// flushes adds anything.
			if (!TextUtils.isEmpty(sbuunl)) {
				ja.put(sbuunl.toString());
			}

			if (!TextUtils.isEmpty(sbuli)) {
				ja.put(getLinkedWord(sbuli.toString()));
			}

			ret = String.format("{\"tr\":[{\"l\":{\"i\":%s}}]}", ja.toString());
		}

		return ret;
	}
	
	/**
	 * Builds a link object with href "app:ds:" plus the word and the word as "#text"; if parsing
	 * fails it returns "", which getTransArray skips as an empty string.
	 */
	private static Object getLinkedWord(String word) {
		String ret = String.format("{\"@action\":\"link\",\"@href\":\"app:ds:%s\",\"#text\":\"%s\"}", word, word);
		Object j = null;
		try {

			j = new JSONObject(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			j = "";
		}

		return j;
	}

	/**
	 * Only the first character decides: code below 256 gives "ec", e.g. 'a' (97); anything higher,
	 * such as a CJK character, gives "ce"; an empty or null word throws, so callers must pass a
	 * non-empty word.
	 */
	public static String getType(String word) {
		String type = null;
		char c = word.charAt(0);
		if ((int) c < 256) {
			type = "ec";
		} else {
			type = "ce";
		}

		return type;
	}
	
	public static YDLocalDictEntity GetEmptyEntity(String word) {
		YDLocalDictEntity dict = new YDLocalDictEntity();
		dict.word = word;
		return dict;
	}
	
	/**
	 * Only the plain phonetic is set; translations and synonyms are filled by ModelUtils from the
	 * serialized strings, the form written by getTranslations and getSynonyms.
	 */
	public static YDLocalDictEntity create(String word, String phonetic, String translations, String synonyms) {
		YDLocalDictEntity d = new YDLocalDictEntity();
		d.word = word;
		d.phonetic = phonetic;
		 
		ModelUtils.readStringNoException(translations, d.translations);
		ModelUtils.readStringNoException(synonyms, d.synonyms);
		return d;
	}
	
	
	/**
	 * Always returns an entity with the word set; any exception, such as a missing "word" array,
	 * is swallowed, leaving later fields unset and json null so that getJSON rebuilds from the
	 * fields.
	 */
	public static YDLocalDictEntity parseFromJSON(String s, String word) {
		YDLocalDictEntity dict = new YDLocalDictEntity();
		dict.word = word;
		try {
			JSONObject json = new JSONObject(s);
			
			JSONObject ja = json.optJSONArray("word").getJSONObject(0);

			dict.phonetic = ja.optString("phone");
			dict.phoneticUK = ja.optString("ukphone");
			dict.phoneticUS = ja.optString("usphone");
			dict.translations = getTransArray(json);
			
		
			dict.phoneticType = null;
			String usspeech = ja.optString("usspeech");
			String ukspeech = ja.optString("ukspeech");
			String speech = ja.optString("speech");
		
			// Code choice: UK "&type=1" with US "&type=2" gives "3A", with "&type=3" gives "3B",
			// with other or no US speech gives "1"; US speech only gives "2A", "2B" or "0"; plain
			// speech only gives "0"; none leaves null.
			if (!TextUtils.isEmpty(ukspeech) && ukspeech.contains("&type=1")) {
				if (!TextUtils.isEmpty(usspeech)) {
					if (usspeech.contains("&type=2")) {
						dict.phoneticType = YDLocalDictEntity.PTYPE_UK_US_A;
					}
					else if (usspeech.contains("&type=3")){
						dict.phoneticType = YDLocalDictEntity.PTYPE_UK_US_B;
					}
					else {
						dict.phoneticType = YDLocalDictEntity.PTYPE_UK;
					}
				}
				else {
					dict.phoneticType = YDLocalDictEntity.PTYPE_UK;	
				}
			}
			else if (!TextUtils.isEmpty(usspeech)) {
				if (usspeech.contains("&type=2")) {
					dict.phoneticType = YDLocalDictEntity.PTYPE_US_A;
				}
				else if (usspeech.contains("&type=3")){
					dict.phoneticType = YDLocalDictEntity.PTYPE_US_B;
				}
				else {
					dict.phoneticType = YDLocalDictEntity.PTYPE_TTS;
				}
			}
			else if (!TextUtils.isEmpty(speech)) {
				dict.phoneticType = YDLocalDictEntity.PTYPE_TTS;
			}
			
			
			dict.json = json;
		} catch (Exception e) {
			
		}
		
		
		return dict;
	}
	
	/**
	 * Reuses the stored response under its "ec" or "ce" key and builds only the simple block from
	 * its first word entry; a JSONException makes it return null.
	 */
	public JSONObject getJSON() {
		JSONObject ret = null;
		
		if (json != null) {
			ret = new JSONObject();
			try {
				JSONObject ja = json.optJSONArray("word").getJSONObject(0);

				String simpleJsonStr = null;
				
				JSONObject simpleJson = new JSONObject();
				simpleJson.put("return-phrase", word);

				// Mirrors ConverToJSON: with no translations every speech and phone field in the
				// simple block is blanked.
				boolean flag = (translations == null || translations.size() == 0);

				if (flag) {	
					simpleJson.put("ukspeech", "");
					simpleJson.put("usspeech", "");
					simpleJson.put("speech", "");
					simpleJson.put("ukphone", "");
					simpleJson.put("usphone", "");
					simpleJson.put("phone", "");

				} else {
					simpleJson.put("ukspeech", ja.optString("ukspeech"));
					simpleJson.put("usspeech", ja.optString("usspeech"));
					simpleJson.put("speech", ja.optString("speech"));
					simpleJson.put("ukphone", ja.optString("ukphone"));
					simpleJson.put("usphone", ja.optString("usphone"));
					simpleJson.put("phone", ja.optString("phone"));
				}

				simpleJsonStr = String.format("{\"word\"=[%s]}",
						simpleJson.toString());

				String type = getType(word);
              
				ret.put(type, this.json);
				ret.put("simple", new JSONObject(simpleJsonStr));

			} catch (JSONException e) {
				ret = null;
				e.printStackTrace();
			}
		}
		else {
			ret = YDLocalDictEntity.ConverToJSON(this);
		}
		
		return ret;
	}
	
	/**
	 * Returns null if ModelUtils.writeStrings throws an IOException.
	 */
	public String getTranslations() {
		String ret = null;
		try {
			ret = ModelUtils.writeStrings(translations);
		} catch (IOException e) {
		}
		
		return ret;
	}
	
	public String getSynonyms() {
		String ret = null;
		try {
			ret = ModelUtils.writeStrings(synonyms);
		} catch (IOException e) {
		}
		
		return ret;
	}


	/**
	 * Checks only phonetic and the two lists; optString in parseFromJSON stores "" rather than
	 * null, so a fully parsed response never counts as empty here.
	 */
	public boolean isEmpty() {
		return phonetic == null &&
			translations.size() == 0 && synonyms.size() == 0;
	}
    
	/**
	 * Joins each translation with a trailing newline; text that is not valid JSON gives "".
	 */
	public static String getTrans(String json) {
		StringBuffer sb = new StringBuffer();
		
		try {
			JSONObject o = new JSONObject(json);
			ArrayList<String> trs = getTransArray(o);

			for (String str : trs) {
				sb.append(str).append("\n");
			}

		} catch (JSONException e) {
			
		} 

		return sb.toString();
	}

	/**
	 * Walks word[].trs[].tr[].l.i[], joining string items and the "#text" of object items into one
	 * string per tr element, e.g. ["苹果 ", {"#text":"apple"}] gives "苹果 apple"; an exception ends
	 * the walk and returns what was collected so far.
	 */
	public static ArrayList<String> getTransArray(JSONObject o) {
		ArrayList<String> trs = new ArrayList<String>();
		
	   try {
			JSONArray word = o.getJSONArray("word");
			for (int i = 0; i < word.length(); ++i) {
				JSONObject obj = word.getJSONObject(i);
				JSONArray trss = obj.getJSONArray("trs");

				for (int j = 0; j < trss.length(); ++j) {
					JSONArray tr = trss.getJSONObject(j).getJSONArray("tr");

					for (int k = 0; k < tr.length(); ++k) {
						JSONArray I = tr.getJSONObject(k).getJSONObject("l")
								.getJSONArray("i");

						StringBuffer strbuf = new StringBuffer();
						for (int l = 0; l < I.length(); ++l) {
							Object str = I.get(l);
							if (str instanceof String
									&& !TextUtils.isEmpty((String) str)) {
								strbuf.append((String) str);
							} else if (str instanceof JSONObject) {
								JSONObject js = (JSONObject) str;
								strbuf.append(js.getString("#text"));
							}
						}

						trs.add(strbuf.toString());
					}
				}
			}
	   } catch (Exception e) {
	   }

		return trs;
	}
	
	
	/**
	 * Returns null for null input, null interpretation, too few "/" parts, or no translations. For
	 * a word containing Chinese characters, part 1 is the phonetic; otherwise part 1 is the UK
	 * phonetic, part 2 is used as both phonetic and US phonetic, and part 0 must have three
	 * characters with the code in the middle, so only single-character codes like "3" can come
	 * from here.
	 */
	public static YDLocalDictEntity parseFromRaw(SYDDictResult dictResult) {
		if(dictResult == null)
			return null;
		YDLocalDictEntity dict = new YDLocalDictEntity();
		dict.word = dictResult.getStrWord();
		String strInterp = dictResult.getStrInterp();
		if (strInterp == null)
			return null;
		String[] strs = strInterp.split("/");
		if (LanguageUtils.hasChineseCharacter(dict.word)) {//chinese dict
			if (strs.length < 3)
				return null;
			String phone = strs[1];
			String lastPhase = "";
			// Joins the remaining parts with "/" again, since the split also cut slashes inside
			// the body, e.g. parts "a" and "b" become "a/b".
			for (int i = 2; i < strs.length; i++) {
				if (i == strs.length - 1)
					lastPhase += strs[i];
				else
					lastPhase = lastPhase + strs[i] + "/";
			}
			parseSubTask(dict, lastPhase);
			if(dict.translations.size() == 0) {
				return null;
			}
			else {
				dict.phonetic = phone;
			}

		} else {//english dict
			if(strs.length < 4 || TextUtils.isEmpty(strs[0]))
				return null;
			String phoneType = strs[0].length() == 3 ? strs[0].substring(1, 2) : null;
			if(phoneType==null)
				return null;
			String phoneUK = strs[1];
			String phone = strs[2];
			String lastPhase = "";
			for(int i = 3; i < strs.length; i++)
			{
				if(i == strs.length - 1)
					lastPhase+=strs[i];
				else
					lastPhase = lastPhase + strs[i] + "/";
			}
			parseSubTask(dict, lastPhase);
			if(dict.translations.size() == 0) {
				return null;
			}
			else {
				dict.phoneticType = phoneType;
				dict.phonetic = phone;
				dict.phoneticUK = phoneUK;
				dict.phoneticUS = phone;
			}
		}
		return dict;
	}
	
	// Drops a trailing bracketed part, then keeps the lines after the first one of the leading section
	private static void parseSubTask(YDLocalDictEntity dict,String lastPhase){
		String tempStr = "";
		// lastPhase must be non-empty, and a trailing ']' needs a '[' before it, or this throws to
		// the caller.
		if(lastPhase.charAt(lastPhase.length()-1) == ']'){
			int index = lastPhase.lastIndexOf('[');
			tempStr = lastPhase.substring(0, index); 
		}
		else{
			tempStr = lastPhase;
		}
		// The first split is on the literal "$#@", the second on a literal backslash followed by
		// n, so "head\nfirst\nsecond$#@rest" yields ["first", "second"]; a first section with no
		// such separator leaves the list empty and parseFromRaw returns null.
		String tempStrs[] = tempStr.split("\\$#@");
		if(tempStrs.length > 0){
			String strInterps[] = tempStrs[0].split("\\\\n");
			ArrayList<String> transList = new ArrayList<String>();
			transList.addAll(Arrays.asList(strInterps).subList(1, strInterps.length));
			dict.translations = transList;
		}
	}

}

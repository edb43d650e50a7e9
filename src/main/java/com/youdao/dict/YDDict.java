/*
 * Holds the data model for a dictionary client. It has constants for a local dictionary content
 * provider, plain holder classes for web dictionary results, wiki entries and explanations, and
 * serializable feed items built from JSON. The web dictionary holders nest: a block holds dicts, a
 * dict holds words, a word holds sense groups, a group holds senses, and a sense holds items and
 * examples. A few holders have static create methods that read their fields one after another from
 * a StringReader through ModelUtils, so the read order must match the order the data was written
 * in. Daily, banner and recommendation items implement the downloadable interface: they expose an
 * image URL and receive the local file path it was saved to.
 */
package com.youdao.dict;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.youdao.translator.common.utils.ModelUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class YDDict {
	
	static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The class is only a namespace for the nested types; the private constructor keeps it from
	 * being instantiated.
	 */
	private YDDict(){}
	
	/**
	 * Contract constants for the local dictionary content provider; implementing BaseColumns also
	 * brings in the _ID and _COUNT column names.
	 */
	public static final class YDLocalDict implements BaseColumns {

		public static final String AUTHORITY = "com.youdao.provider.LocalDict";

		/**
		 * The URI to perform a suggestion query at.
		 */
		public static final Uri SUGGEST_URI = Uri.parse("content://"
				+ AUTHORITY + "/suggest");

		/**
		 * The main query URI of this provider.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/query");

		/**
		 * word field to be persisted into database name of LOCALDICT table.
		 */
		public static final String WORD = "word";
		/**
		 * phonetic field to be persisted into database name of LOCALDICT table.
		 */
		public static final String PHONETIC = "phonetic";
		/**
		 * explation field to be persisted into database name of LOCALDICT table.
		 */
		public static final String EXPLATION = "explation";
		/**
		 * synonym field to be persisted into database name of LOCALDICT table.
		 */
		public static final String SYNONYM = "synonym";

		/**
		 * The mime type for the whole list.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.youdao.localdict";
		/**
		 * Holds the same directory MIME string as CONTENT_TYPE, not the single-item type.
		 */
		public static final String CONTENT_TYPE_ITEMS = "vnd.android.cursor.dir/vnd.youdao.localdict";
		/**
		 * The mime type for single item.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.youdao.localdict";

	}

	/**
	 * Column names for web translation rows, alongside the inherited BaseColumns names.
	 */
	public static final class YDWebTranslation implements BaseColumns {

		public static final String TYPE = "type";
		public static final String SPEECH = "speech";

	}
	
	public static class YDWebSimpleDict {
		
		/**
		 * Type codes 1 to 4 for dictType below.
		 */
		public static final int SIMPLE_DICT = 1;
		public static final int AUTH_DICT = 2;
		public static final int NORMAL_DICT = 3;
		public static final int C2C_DICT = 4;

		
		/**
		 * Starts as SIMPLE_DICT, so a dict whose parser never sets the type is treated as simple.
		 */
		public int dictType = SIMPLE_DICT;
		public LinkedList<YDWebDictWord> words = new LinkedList<YDDict.YDWebDictWord>();
		public String sourceName = null;
		public String sourceLink = null;
		
	}
	
	/**
	 * Same shape as YDWebSimpleDict, but it holds C2C words and an imageBase string instead of a
	 * type code.
	 */
	public static class YDWebC2CDict{
		public String imageBase = null;
		public LinkedList<YDWebC2CDictWord> words = new LinkedList<YDDict.YDWebC2CDictWord>();
		public String sourceName = null;
		public String sourceLink = null;
	}
	
	public static class YDWebSimpleDictTranItem {
		
		/**
		 * Type codes 1 to 5 for the type field below; every new item starts as NORMAL_ITEM.
		 */
		public static final int NORMAL_ITEM = 1;
		public static final int UP_ITEM = 2;
		public static final int HIGHLIGHT_ITEM = 3;
		public static final int LINK_ITEM = 4;
		public static final int IMAGE_ITEM = 5;
		
		public int type = NORMAL_ITEM;
		public String subValue = null;
		public String value = null;
		
		public YDWebSimpleDictTranItem() {
			
		}
		
		/**
		 * Sets only value, leaving type at NORMAL_ITEM and subValue null.
		 */
		public YDWebSimpleDictTranItem(String value) {
			this.value = value;
		}
		
	}
	
	/**
	 * One example under a sense: a description item plus lists of source items and explanation
	 * items.
	 */
	public static class YDWebDictWordTranExam {
		
		public YDWebSimpleDictTranItem desc = new YDWebSimpleDictTranItem();
		public LinkedList<YDWebSimpleDictTranItem> source = new LinkedList<YDWebSimpleDictTranItem>();
		public LinkedList<YDWebSimpleDictTranItem> explaination = new LinkedList<YDWebSimpleDictTranItem>();

	}
	
	/**
	 * One sense of a word: its translation items and its examples.
	 */
	public static class YDWebDictWordTran {
		
		public LinkedList<YDWebSimpleDictTranItem> translation = new LinkedList<YDWebSimpleDictTranItem>();
		public LinkedList<YDWebDictWordTranExam> exams = new LinkedList<YDWebDictWordTranExam>();
		
	}
	
	/**
	 * A group of senses that share the pos and field strings.
	 */
	public static class YDWebDictWordTrans {
		
		public String pos = null;
		public String field = null;
		public LinkedList<YDWebDictWordTran> trans = new LinkedList<YDWebDictWordTran>();
		
	}
	
	/**
	 * A word entry. Every list field starts empty rather than null, so callers can iterate without
	 * null checks; string fields stay null until a parser fills them.
	 */
	public static class YDWebDictWord {
		
		public LinkedList<YDWebSimpleDictTranItem> words = new LinkedList<YDWebSimpleDictTranItem>();
		public String phonetic = null;
		public String speech = null;
		public String phonesUp = null;
		public String origin = null;
		public LinkedList<YDWebDictWordTrans> translations = new LinkedList<YDWebDictWordTrans>();
		public LinkedList<YDWebDictWordForm> forms = new LinkedList<YDWebDictWordForm>();
		public LinkedList<String> similarWords = new LinkedList<String>();
		public LinkedList<String> derivativeWords = new LinkedList<String>();
		public LinkedList<String> antoWords = new LinkedList<String>();
		public LinkedList<YDWebDictWordPhrase> phrases = new LinkedList<YDWebDictWordPhrase>();
		
	}
	
	public static class YDWebC2CDictWord {
		
		public LinkedList<YDWebSimpleDictTranItem> keys = new LinkedList<YDWebSimpleDictTranItem>();
		public LinkedList<YDWebSimpleDictTranItem> fKeys = new LinkedList<YDWebSimpleDictTranItem>();
		public LinkedList<YDWebSimpleDictTranItem> yKeys = new LinkedList<YDWebSimpleDictTranItem>();
		public String phonetic = null;
		public LinkedList<YDWebDictWordTrans> translations = new LinkedList<YDWebDictWordTrans>();
		/**
		 * Phrases are C2C words themselves, so this structure can nest to any depth.
		 */
		public LinkedList<YDWebC2CDictWord> phrases = new LinkedList<YDWebC2CDictWord>();
		
	}
	
	public static class YDWebDictWordPhrase {
		
		public String phrase = null;
		public String desc = null;
		public LinkedList<String> trans = new LinkedList<String>();
		
	}
	
	public static class YDWebDictWordForm {
		
		public String name = null;
		public LinkedList<String> values = new LinkedList<String>();
		
	}
	
	public static class YDWebSimpleDictExplanation {
		public String content = null;
		public String sourceName = null;
		public String sourceLink = null;


		/**
		 * Reads three strings in a fixed order, content then sourceName then sourceLink; swapping
		 * two of these reads would put each value in the wrong field.
		 */
		public static YDWebSimpleDictExplanation create(StringReader reader) {
			YDWebSimpleDictExplanation e = new YDWebSimpleDictExplanation();
			e.content = ModelUtils.readStringNoException(reader)
			;e.sourceName = ModelUtils.readStringNoException(reader)
			;e.sourceLink = ModelUtils.readStringNoException(reader)
			;
			return e;
		}
	}
	
	public static class YDWebDictBlock {
		public String type = null;
		public String dictName = null;
		public LinkedList<YDWebSimpleDict> dicts = new LinkedList<YDWebSimpleDict>();
	}
	
	public static class YDWebExplanation {
		public String word = null;
		public ArrayList<YDWebExplanationItem> explanations = new ArrayList<YDWebExplanationItem>();
		
		/**
		 * Returns the most recently added item. On an empty list ArrayList.get(-1) throws
		 * IndexOutOfBoundsException, so call this only after at least one item has been added.
		 */
		public YDWebExplanationItem getLastItem() {
			return explanations.get(explanations.size() - 1); 
		}
		
		/**
		 * Reads the word, then an int count, then that many items through
		 * YDWebExplanationItem.create. For example, a count of 2 reads two more strings. A count
		 * of 0 or less reads no items, because the loop body never runs.
		 */
		public static YDWebExplanation create(StringReader reader) {
			YDWebExplanation o = new YDWebExplanation();
			o.word = ModelUtils.readStringNoException(reader)
			;int s = ModelUtils.readInt(reader)
			;for (int i = 0; i < s; i++) {
				o.explanations.add(YDWebExplanationItem.create(reader))
				;
			}
			return o;
		}
		
	}
	
	public static class YDWebExplanationItem {
		public String explanation = null;

		public static YDWebExplanationItem create(StringReader reader) {
			YDWebExplanationItem o = new YDWebExplanationItem();
			o.explanation = ModelUtils.readStringNoException(reader);
			return o;
		}
	}
	
	public static class YDWebSentence {
		
		public String sentence = null;
		public String translation = null;
		public String url = null;

		/**
		 * Reads sentence, translation and url in that order; the sequence must match the written
		 * data.
		 */
		public static YDWebSentence create(StringReader reader) {
			YDWebSentence o = new YDWebSentence();
			o.sentence = ModelUtils.readStringNoException(reader)
			;o.translation = ModelUtils.readStringNoException(reader)
			;o.url = ModelUtils.readStringNoException(reader);
			return o;
		}
	}
	
	/**
	 * getDownloadUrl names what to fetch, setFilePath records where the download was stored, and
	 * getFilePath returns that stored path.
	 */
	public static interface YDDownloadable {
		public String getDownloadUrl();
		public void setFilePath(String path);
		public String getFilePath();
	}
	
	public static class YDWikiSection {
		public String subTitle = null;
		public String content = null;
	}
	
	public static class YDWikiEntity {
		public String input = null;
		public LinkedList<String> typos = new LinkedList<String>();
		public String title = null;
		public String name = null;
		public String logo = null;
		public String url = null;
		public String copyright = null;
		public String editUrl = null;
		public String headSection = null;
		public LinkedList<YDWikiSection> sections = new LinkedList<YDWikiSection>();
	}
	
	public static class YDWikiItem {
		public String key = null;
		public String summary = null;
		public String image = null;
	}
	
	public static class YDWikiItemList {
		public LinkedList<YDWikiItem> items = new LinkedList<YDWikiItem>();
		public String name = null;
		public String url = null;
		public String copyright = null;
	}

	public static class YDWikiListEntity extends YDWikiItemList {
		public String input = null;
		public LinkedList<String> typos = new LinkedList<String>();
	}
	
	/**
	 * A daily sentence item. It is ordered by date and hashed by sentence. The bitmap is
	 * transient, so serialization drops it and it must be reloaded from filePath.
	 */
	public static final class YDDaily implements Comparable<YDDaily>, Serializable, YDDownloadable {
		private static final long serialVersionUID = 5931118568207223369L;
		/**
		 * The yyyy-MM-dd pattern compareDate uses to parse both date strings.
		 */
		static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

		public String date;
		public String voiceUrl;
		public long id;
		public String sentence;
		public String translation;
		public String imgUrl;
		public int voiceSize;
		public String filePath;
		public long lastShowTime;
		public transient Bitmap bitmap;
		
		/**
		 * Neither constructor sets date, filePath or lastShowTime. Keys missing from the JSON
		 * become empty strings or 0, because optString and optInt return defaults. If the JSON
		 * text is malformed, the exception is swallowed and every field keeps its default (null or
		 * 0).
		 */
		public YDDaily(String json) {
			try {
				JSONObject temp = new JSONObject(json);
				id = temp.optLong("id");
				imgUrl = temp.optString("image-mobile");
				voiceUrl = temp.optString("voice");
				voiceSize = temp.optInt("voice_size");
				sentence = temp.optString("title");
				translation = temp.optString("summary");
				
			} catch (Exception e) {
			}
		}
		
		/**
		 * Applies the same key-to-field mapping as the string constructor to an already parsed
		 * object.
		 */
		public YDDaily(JSONObject json) {
			id = json.optLong("id");
			imgUrl = json.optString("image-mobile");
			voiceUrl = json.optString("voice");
			voiceSize = json.optInt("voice_size");
			sentence = json.optString("title");
			translation = json.optString("summary");
		}
		
		public YDDaily() {
		}
		
		/**
		 * Two null dates compare as 0, and a single null sorts first: null against a non-null date
		 * gives -1, and the reverse gives 1. Otherwise both strings are parsed as yyyy-MM-dd and
		 * the resulting Dates are compared. If either parse fails, the method falls through and
		 * returns 0, so the two dates count as equal.
		 */
		public static int compareDate(String s1, String s2) {
			if (s1 != null || s2 != null) {
				if (s1 == null) {
					return -1;
				}
				if (s2 == null) {
					return 1;
				}
				try {
					Date d1 = SDF.parse(s1);
					Date d2 = SDF.parse(s2);
					return d1.compareTo(d2);
				} catch (Exception e) {
				}
			}
			return 0;
		}
		
		@Override
		public boolean equals(Object object) {
			// Hash codes are compared first as a quick reject; the hash uses only sentence, so
			// equal objects always share it. Null sentence or translation values compare safely.
			if (object != null && hashCode() == object.hashCode() && object instanceof YDDaily) {
				YDDaily o = (YDDaily) object;
				return TextUtils.equals(sentence, o.sentence) && TextUtils.equals(translation, o.translation);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Uses only sentence. This agrees with equals, since equal objects must have the same
			// sentence.
			return sentence == null ? 0 : sentence.hashCode();
		}

		@Override
		public int compareTo(YDDaily another) {
			// A null argument sorts before any daily. Ordering looks only at date while equals
			// looks at sentence and translation, so two dailies can compare as 0 without being
			// equal.
			if (another == null) {
				return 1;
			}
			return compareDate(date, another.date);
		}
		
		@Override
		public String toString() {
			// Joins date, filePath, lastShowTime and sentence with pipes; null fields print as
			// "null".
			return new StringBuilder().append(date)
			.append("|").append(filePath)
			.append("|").append(lastShowTime)
			.append("|").append(sentence)
			.toString();
		}
		
		/**
		 * The keys written here (imgUrl, voiceUrl, sent, tran, date) differ from those the
		 * constructors read, so this output cannot be fed back into them. JSONObject.put with a
		 * null value removes the key, so null fields are simply left out, and id and voiceSize are
		 * never written.
		 */
		public String toJSONString() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("imgUrl", imgUrl)
				.put("voiceUrl", voiceUrl)
				.put("sent", sentence)
				.put("tran",translation)
				.put("date", date);
			} catch (JSONException e) {}
			return jsonObject.toString();
		}
		
		@Override
		public String getDownloadUrl() {
			return imgUrl;
		}
		
		@Override
		public void setFilePath(String path) {
			filePath = path;
		}
		
		@Override
		public String getFilePath() {
			return filePath;
		}
	}
	
	public static final class YDBanner implements Serializable, YDDownloadable {
		private static final long serialVersionUID = -8505651154057218579L;
		/**
		 * The lowest value the constructor lets reappear take.
		 */
		private static final int MIN_REAPPEAR_INTERVAL = 300000;

		public String title;
		public String imgUrl;
		public String link;
		public String type;
		public String date;
		public int refresh;
		public int reappear;
		public String filePath;
		public transient Bitmap bitmap;
		
		/**
		 * A null JSONObject leaves every field null or 0. Otherwise refresh is forced to 0 and
		 * reappear is clamped upward: a missing "reappear" key gives optInt 0, which is raised to
		 * 300000. date is never set here.
		 */
		public YDBanner(JSONObject json) {
			if (json != null) {
				title = json.optString("title");
				imgUrl = json.optString("img");
				link = json.optString("link");
				type = json.optString("type");
				refresh = 0;
				reappear = json.optInt("reappear");
				if (reappear < MIN_REAPPEAR_INTERVAL) {
					reappear = MIN_REAPPEAR_INTERVAL;
				}
			}
		}
		
		@Override
		public boolean equals(Object object) {
			// A banner built from a null JSONObject keeps null fields; they compare safely.
			if (object != null && hashCode() == object.hashCode() && object instanceof YDBanner) {
				YDBanner o = (YDBanner) object;
				// Compares all four strings plus both ints. The hash check above has already
				// required matching type, or matching link when type is null.
				return TextUtils.equals(title, o.title) && TextUtils.equals(imgUrl, o.imgUrl)
				&& TextUtils.equals(link, o.link) 	&& TextUtils.equals(type, o.type)
				&& refresh == o.refresh
				&& reappear == o.reappear;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Falls back to link when type is null. optString never yields null, so after the JSON
			// constructor type is always non-null. A banner with both type and link null hashes
			// to 0.
			return type == null ? (link == null ? 0 : link.hashCode()) : type.hashCode();
		}

		@Override
		public String getDownloadUrl() {
			return imgUrl;
		}
		
		@Override
		public void setFilePath(String path) {
			filePath = path;
		}
		
		@Override
		public String getFilePath() {
			return filePath;
		}

	}
	
	/**
	 * Reads title and link from a nested "ad" object. If that object is missing, optJSONObject
	 * returns null, the dereference throws, and the catch leaves both fields null.
	 */
	public static final class YDAd implements Serializable {
		private static final long serialVersionUID = 6715266011207073718L;

		public String title;
		public String link;
		
		public YDAd(JSONObject json) {
			try {
				title = json.optJSONObject("ad").optString("title");
				link = json.optJSONObject("ad").optString("link");
			} catch (Exception e) {
			}
		}
		
	}
	
	public static final class YDArticle implements Serializable {
		
		private static final long serialVersionUID = -1423392627963923550L;

		public String english;
		public String chinese;
		public String url;
		public String picUrl;



		/**
		 * Takes picUrl from "picurl", english and url from the "english" object, and chinese from
		 * the "chinese" object's title; the "chinese" object's url is not read.
		 */
		public YDArticle(JSONObject json) {
			picUrl = json.optString("picurl");
			JSONObject temp = json.optJSONObject("english");
			english = temp.optString("title");
			url = temp.optString("url");
			chinese = json.optJSONObject("chinese").optString("title");
		}
		
		/**
		 * Writes the same shape the constructor reads, with url copied into both the english and
		 * chinese objects, so the output can be parsed back into an equal-looking article. Null
		 * fields are dropped by put.
		 */
		public String toJSONString() {
			JSONObject json = new JSONObject();
			try {
				JSONObject temp = new JSONObject();
				temp.put("title", english);
				temp.put("url", url);
				json.put("english", temp);
				
				JSONObject temp1 = new JSONObject();
				temp1.put("title", chinese);
				temp1.put("url", url);
				json.put("chinese", temp1);
				
				json.put("picurl", picUrl);
			} catch (Exception e) {
			}
			return json.toString();
		}
		
	}
	
	/**
	 * A recommendation item parsed from a nested "recommendation" and "data" object. date and
	 * filePath are not set by the constructor, and the bitmap is transient.
	 */
	public static final class YDRecommendation implements Serializable, YDDownloadable {

		private static final long serialVersionUID = 6906812363371277749L;

		public String title;
		public String description;
		public String link;
		public String imgUrl;
		public String date;
		public String filePath;
		public transient Bitmap bitmap;

		public YDRecommendation(JSONObject json) {
			try {
				// A missing "recommendation" or "data" object is swallowed the same way, leaving
				// all fields null. equals treats such null fields as equal to each other.
				JSONObject data = json.optJSONObject("recommendation").optJSONObject("data");
				title = data.optString("title");
				description = data.optString("description");
				link = data.optString("link");
				imgUrl = data.optString("img");
			} catch (Exception e) {
			}
		}
		
		@Override
		public boolean equals(Object object) {
			// The hash check uses title alone, then all four strings must match.
			if (object != null && hashCode() == object.hashCode() && object instanceof YDRecommendation) {
				YDRecommendation o = (YDRecommendation) object;
				return TextUtils.equals(title, o.title) && TextUtils.equals(description, o.description)
				&& TextUtils.equals(link, o.link) && TextUtils.equals(imgUrl, o.imgUrl);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return title == null ? 0 : title.hashCode();
		}

		@Override
		public String getDownloadUrl() {
			// Downloads go to the image URL; setFilePath later records where the file was saved.
			return imgUrl;
		}
		
		@Override
		public void setFilePath(String path) {
			filePath = path;
		}
		
		@Override
		public String getFilePath() {
			return filePath;
		}
	}
}

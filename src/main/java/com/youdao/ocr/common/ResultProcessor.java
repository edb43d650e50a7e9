/*
 * Turns parallel arrays of recognized strings and confidence values into a filtered list of Word
 * objects, then picks one word from that list. init must run first. It gives each string its
 * character offset in the joined input, runs Word.judge to trim it and mark it valid or invalid,
 * and keeps only the valid ones in results. getProcessedString then walks results and returns the
 * word whose running length first passes half of the text. Word also carries helpers that work on
 * its current text (pickMiddle, getCenterString, hasCharAndNum, getUpcaseRate), and init calls
 * none of them.
 */
package com.youdao.ocr.common;

import android.graphics.Rect;
import android.text.TextUtils;

import com.youdao.dict.common.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 对文字识别的结果进行选择
 */
public class ResultProcessor {
    /**
     * Both arrays are stored by reference, not copied; confidences is read at the same index, so
     * it must hold at least as many entries as initialStrings.
     */
    private String[] initialStrings;
    private int[] confidences;
    /**
     * Holds only the words that passed judge, in input order. It stays null until init runs with
     * both arrays non-null, and an init call with a null array leaves the previous list in place.
     */
    private List<Word> results;
    
    public void init(String[] words, int[] confis) {
        initialStrings = words;
        confidences = confis;
        
        if (initialStrings != null && confidences != null) {
            results = new ArrayList<Word>();
            
            // Running offset: each pos is the summed raw length of every earlier string, dropped
            // ones included, measured before trimming. For raw strings "ab", "cde", "f" the
            // positions are 0, 2 and 5.
            int posBase = 0;
            for (int i = 0; i < initialStrings.length; i++) {
                Word word = new Word(initialStrings[i], confidences[i]);
                
                word.setPos(posBase);
                posBase += initialStrings[i].length();
                
                // judge must run before isValid is read, because isValid starts false and only
                // judge sets it; judge also rewrites the stored text.
                word.judge();
                
                // if word is not valid, don't add it
                if (word.isValid()) {
                    results.add(word);
                }
            }
        }
    }
    
    public String getProcessedString() {
        String ret = "";
        
        if (results != null && !results.isEmpty()) {
            // calculate max position
            int totalLength = results.get(results.size() - 1).pos + results.get(results.size() - 1).getWord().length();
            
            int tmpLen = 0;
            // search position first
            for (int i = 0; i < results.size(); i++) {
                tmpLen += results.get(i).getWord().length();
                // The running sum counts only kept words' final lengths. With lengths 2, 3, 1 and
                // totalLength 6, the half is 3, the sums are 2 then 5, and the second word is
                // returned lowercased.
                if (tmpLen > totalLength / 2) {
                    ret = results.get(i).getWord();
                    break;
                }
            }
        }
        
        // Returns empty when init never ran, when nothing was kept, or when no running sum passes
        // half of totalLength.
        return ret;
    }
    
    /**
     * One recognized token with its confidence, its offset in the joined input, and a validity
     * flag set by judge; several methods rewrite the word field in place.
     */
    public static class Word {
        private String word;
        private int confidence;
        private int pos;
        /**
         * False from construction until judge accepts a non-empty word.
         */
        private boolean isValid;
        
        public Word(String word, int confidence) {
            this.word = word;
            this.confidence = confidence;
            
            isValid = false;
        }
        
        /**
         * Returns the current stored text, which judge, trim, pickMiddle or setWord may already
         * have rewritten; only the lowercasing done by getWord is skipped.
         */
        public String getRawWord() {
            return word;
        }
        
        public String getWord() {
            // Lowercases on each call using the default locale and leaves the stored text
            // unchanged.
            return word.toLowerCase();
        }
        
        /**
         * Strips the characters before the first and after the last character that Util.isAlpha
         * accepts, then removes line breaks.
         */
        public void trim() {
            if (!TextUtils.isEmpty(word)) {
                int start = 0;
                int end = word.length() - 1;
                
                // The start scan stops at the last index, so when no character is accepted, start
                // ends at word.length() - 1 rather than past the end.
                for (start = 0; start < word.length() - 1; start++) {
                    char ch = word.charAt(start);
                    if (Util.isAlpha(ch)) {
                        break;
                    }
                }
                
                for (end = word.length() - 1; end >= 0; end--) {
                    char ch = word.charAt(end);
                    if (Util.isAlpha(ch)) {
                        break;
                    }
                }
                
                // end is -1 when no character is accepted and 0 when only index 0 is. In both
                // cases this check skips the substring and the word keeps its outer characters;
                // otherwise start <= end.
                if (start < word.length() && end > 0) {
                    word = word.substring(start, end + 1);
                }
                
                // Line breaks are removed anywhere in the word, not only at its ends, so "ab\ncd"
                // becomes "abcd".
                if(!TextUtils.isEmpty(word))
                	word = word.replaceAll("[\n\r]+","");
                
            }
        }
        
        public void setWord(String word) {
            this.word = word;
        }

        public int getConfidence() {
            return confidence;
        }

        public void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }
        
        public boolean isValid() {
            return isValid;
        }
        
        public void judge() {
            // A null or empty word is left untouched and stays invalid.
            if (!TextUtils.isEmpty(word)) {
                isValid = true;
                
                // trim word first
                trim();
                
                // then check valid word
                word = word.replaceAll("[^A-Za-z0-9!?.,%$@&*(){}<> :;'\"-]+", "#");
                // Each run of characters outside the allowed set (ASCII letters, digits, space and
                // the listed punctuation) was just replaced by one '#'. So any such character, a
                // literal '#' included, makes the word invalid, and the stored text keeps the '#'
                // marks.
                if (word.contains("#")) {
                    isValid = false;
                }
            }
        }
        
        /**
         * Returns true for every char outside ASCII A-Z and a-z, so digits, spaces, punctuation
         * and accented letters all count as separators in pickMiddle.
         */
        public static boolean isNotLetter(char c) {
            if (c < 0) {
                // cannot be a letter if less than 0
                return true;
            }
            if (c >= 'A' && c <= 'Z') {
                return false;
            }
            if (c >= 'a' && c <= 'z') {
                return false;
            }
            return true;
        }
        
        /**
         * Words shorter than 5 characters pass unchanged with true; a negative midIndex means the
         * middle, len / 2.
         */
        public boolean pickMiddle(int midIndex) {
            // check first
            int len = word.length();
            if (len < 5) {
                return true;
            }
            
            int p = midIndex; // middle of the word
            if (p < 0) {
                p = len / 2;
            }
            
            char c = word.charAt(p);
            int offset = 0;
            int start = -1, end = -1;
            
            // offset starts at 0 and the update below only increments it, so the scan runs forward
            // from p. Reaching the end without a non-letter returns false with the word unchanged,
            // as for "abcdefg".
            while (true) {
                if (isNotLetter(c)) {
                    if (end < 0 || end >= start) {
                        // if we can not find the start flag
                        if (offset > 0) {
                            // A non-letter was found after the start point. The kept text begins
                            // at that non-letter and runs to just before the next one; "abcdef gh"
                            // (len 9, p 4) finds the space at 6 and becomes " gh".
                            start = p + offset; // offset is positive
                            
                            for (p = start + 1; p < len; p++) {
                                if (isNotLetter(word.charAt(p))) {
                                    break;
                                }
                            }
                            
                            end = p - 1;
                        } else if (offset < 0){
                            end = p + offset;
                            
                            for (p = end - 1; p >= 0; p--) {
                                if (isNotLetter(word.charAt(p))) {
                                    break;
                                }
                            }
                            
                            start = p + 1;
                        } else {
                            // A non-letter sits right at p. The result spans the letters on both
                            // sides plus that character, so "ab cd" with p 2 stays "ab cd".
                            end = p + offset; // may = p
                            
                            for (p = end - 1; p >= 0; p--) {
                                if (isNotLetter(word.charAt(p))) {
                                    break;
                                }
                            }
                            
                            start = p + 1;
                            
                            for (p = end + 1; p < len; p++) {
                                if (isNotLetter(word.charAt(p))) {
                                    break;
                                }
                            }
                            
                            end = p - 1;
                        }
                        
                        if (end < start || end < 0) {
                            return false;
                        }
                        
                        word = word.substring(start, end + 1);
                        
                        return true;
                    }
                    
                    if(word.charAt(start) != 'a') {
                        return false;
                    }
                }
                
                // update index
                if (offset < 0) {
                    offset = -offset;
                    if (p + offset < 0) {
                        return false;
                    }
                } else {
                    offset++;
                    if (p + offset >= len) {
                        return false;
                    }
                }
                
                c = word.charAt(p + offset);
            }
        }
        
        /**
         * Returns true only when the text holds at least one ASCII letter and one ASCII digit:
         * "a1" passes, "abc" and "12" do not. Null or empty gives false.
         */
        public boolean hasCharAndNum() {
            boolean ret = false;
            if (!TextUtils.isEmpty(word)) {
                boolean hasChar = false;
                boolean hasNum = false;
                for (int i = 0; i < word.length(); i++) {
                    char ch = word.charAt(i);
                    
                    if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                        hasChar = true;
                    }
                    
                    if (ch >= '0' && ch <= '9') {
                        hasNum = true;
                    }
                }
                
                if (hasChar && hasNum) {
                    ret = true;
                }
            }
            return ret;
        }

        public float getUpcaseRate() {
            float rate = 0;
            
            if (TextUtils.isEmpty(word)) {
                return 0;
            } else {
                int count = 0;
                for (int i = 0; i < word.length(); i++) {
                    if (isUpCase(word.charAt(i))) {
                        count++;
                    }
                }
                
                // Share of ASCII uppercase letters among all characters; "ABc1" gives 2 / 4 = 0.5.
                rate = (float)(1.0 * count / word.length());
            }
            
            return rate;
        }

        private boolean isUpCase(char ch) {
            boolean ret = false;
            
            if (ch >= 'A' && ch <= 'Z') {
                ret = true;
            }
            
            return ret;
        }
        
        /**
         * Treats the word as laid out evenly across centerRect and returns the space-separated run
         * whose pixel span covers x = width / 2, or failing that the run whose midpoint lies
         * nearest to it.
         */
        public String getCenterString(int width, int height, Rect centerRect) {
            String result = "";
            
            int textLen = 0;
            
            int textWidth = centerRect.right - centerRect.left;
            int stringWidth = width;
            
            int centerX = stringWidth / 2;
            int baseX = centerRect.left;
            
            int minDis = 100000;
            int idx1 = 0;
            int idx2 = 0;
            int minIdx1 = 0;
            int minIdx2 = 0;
            
            boolean isNewChar = true;
            boolean isInChar = false;
            
            textLen = word.length();
            // textWidth / textLen is integer division, so the per-character width is truncated
            // before becoming a float; 105 / 10 gives 10.0.
            float cWidth = textWidth / textLen;
            
            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) == ' ') {
                    // a space ends the current word
                    if (isInChar) {
                        isInChar = false;
                        isNewChar = true;
                        idx2 = i;
                        
                        // calculate pos
                        int left = (int)(baseX + cWidth * idx1);
                        // A run closed by a space spans idx1 to idx2 - 1, the character before the
                        // space.
                        int right = (int)(baseX + cWidth * (idx2 - 1));
                        int dis = (int)Math.abs(centerX - (right + left) / 2 + 0.5);
                        // The first run that covers centerX wins and ends the loop. Otherwise only
                        // a strictly smaller distance replaces the best, so ties keep the earlier
                        // run.
                        if (left <= centerX && right >= centerX) {
                            // got it
                            minIdx1 = idx1;
                            minIdx2 = idx2 - 1;
                            break;
                        } else if (dis < minDis){
                            minDis = dis;
                            minIdx1 = idx1;
                            minIdx2 = idx2 - 1;
                        }
                    }
                } else {
                    isInChar = true;
                    if (isNewChar) {
                        isNewChar = false;
                        idx1 = i;
                    }
                    
                    // calculate pos
                    if (i == word.length() - 1) {
                        // A run that reaches the end of the word has no closing space, so it is
                        // measured here with idx2 as its own last index.
                        idx2 = i;
                        
                        int left = (int)(baseX + cWidth * idx1);
                        int right = (int)(baseX + cWidth * idx2);
                        
                        int dis = (int)Math.abs(centerX - (right + left) / 2 + 0.5);
                        if (left <= centerX && right >= centerX) {
                            // got it
                            minIdx1 = idx1;
                            minIdx2 = idx2;
                            break;
                        } else if (dis < minDis){
                            minDis = dis;
                            minIdx1 = idx1;
                            minIdx2 = idx2;
                        }
                    }
                }
            }
            
            // Only runs of two or more characters are returned; a one-letter run gives the empty
            // string. Example: "ab cd", centerRect left 0 right 50, width 60 gives cWidth 10 and
            // centerX 30. "ab" spans 0-10 at distance 25, "cd" spans 30-40 and covers 30, so "cd"
            // is returned.
            if (minIdx2 > minIdx1 && minIdx2 <= word.length() - 1 && minIdx1 >= 0) {
                result = word.substring(minIdx1, minIdx2 + 1);
            } else {
                result = "";
            }
            
            return result;
        }
    }
}

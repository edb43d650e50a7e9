/*
 * Holds the tokens of one sentence in the order they were appended, together with a confidence
 * score. toString rebuilds the text from the tokens' written forms and their spacing directives.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.List;

public class SentenceImpl implements Sentence {

    private final List<TokenImpl> _tokens = new ArrayList<TokenImpl>();
    /**
     * Stays 0.0 until setConfidenceScore is called.
     */
    private double _confidenceScore;

    public SentenceImpl() {
    }

    public void appendTokenToSentence(TokenImpl token) {
        _tokens.add(token);
    }

    public void setConfidenceScore(double confidenceScore) {
        _confidenceScore = confidenceScore;
    }

    @Override
    public int size() {
        return _tokens.size();
    }

    @Override
    public Token tokenAt(int index) {
        return _tokens.get(index);
    }

    @Override
    public double getConfidenceScore() {
        return _confidenceScore;
    }

    /**
     * The tokens joined by single spaces, except where a token asks for no space.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        TokenImpl previous = null;
        for (TokenImpl token : _tokens) {
            // A space goes in only when neither the previous token forbids one after it nor the
            // current token forbids one before it. For example, "Hello", "," (no space before) and
            // "world" give "Hello, world". The first token never gets a leading space, and an
            // empty sentence gives "".
            if (previous != null && !previous.hasNoSpaceAfterDirective() && !token.hasNoSpaceBeforeDirective()) {
                sb.append(' ');
            }
            sb.append(token.getWrittenForm());
            previous = token;
        }
        return sb.toString();
    }
}

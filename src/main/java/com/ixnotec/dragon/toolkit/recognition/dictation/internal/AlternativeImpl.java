/*
 * Holds an ordered list of tokens and renders it as text, following each token's spacing
 * directives.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

class AlternativeImpl implements Alternative {

	private ArrayList<Token> tokenList;

	public AlternativeImpl() {
	    Logger.debug(this, "AlternativeImpl()");
	    tokenList = new ArrayList<Token>();
	}

	/**
	 * Stores the given list itself, so later changes to that list show here.
	 */
	public AlternativeImpl(ArrayList<Token> tokens) {
	    Logger.debug(this, "AlternativeImpl(tokens)");
		tokenList = tokens;
    }

	public String toString() {
	    String s;
		if(tokenList.size() == 0) {
			s = "";
		} else {
			StringBuffer sb = new StringBuffer("");
			// Starting as true suppresses a leading space. A space goes between two tokens unless
			// the next one has no-space-before or the previous one had no-space-after: "Hello",
			// "," with no-space-before, then "world" gives "Hello, world".
			boolean no_space_after = true;
			for(int i = 0; i < tokenList.size(); i++) {
				TokenImpl token = (TokenImpl)tokenList.get(i);
				if(!token.hasNoSpaceBeforeDirective() && !no_space_after) {
					sb.append(' ');
				}
				sb.append(tokenAt(i).toString());
				no_space_after = token.hasNoSpaceAfterDirective();
			}
			
			s = sb.toString();
		}
        
        return s;
	}
	
	public int size() {
	    return tokenList.size();
	}

	public Token tokenAt(int index) {
		// Every token must be a TokenImpl, and toString casts the same way.
		TokenImpl token = (TokenImpl)tokenList.get(index);
		return token;
	}

}

/*
 * Parses NLSML bytes through XMLSaxParser, supplying a new NLSMLResultsHandler whenever one is
 * requested.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

public class NLSMLSaxParser extends XMLSaxParser
{
	public NLSMLSaxParser (byte[] nlsml)
	{
		super (nlsml);
	}
	
	@Override
	protected ResultsHandler getResultHandler()
	{
	    return new NLSMLResultsHandler();
	}
}

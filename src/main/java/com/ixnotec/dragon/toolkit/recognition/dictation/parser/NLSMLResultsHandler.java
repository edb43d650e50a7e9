/*
 * Builds dictation and interpretation results from NLSML delivered as SAX events. startElement,
 * characters and endElement share a stack of open element names, and getParsingState walks that
 * stack from the bottom to decide what each event belongs to. Words, their text, slot fillers,
 * details values and word alternatives are routed into temporary sentences and tables. When an
 * alternatives element closes, the word alternatives are merged into the post-ITN sentence and one
 * sentence is chosen; when an interpretation closes, its pieces are built from that sentence and
 * the details fill text. The two getters read what has accumulated so far.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.TokenImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance holds state for one document: the lists and maps below only grow across events and
 * are not cleared between documents; getResultHandler in NLSMLSaxParser returns a new instance on
 * each call.
 */
class NLSMLResultsHandler extends DefaultHandler implements XMLSaxParser.ResultsHandler
{
    
    // the class to temporary hold the necessary information for a word
    private class TokenTemp{
        /**
         * Only the token is kept; a null token marks a word after the first in a multi-word token,
         * so pickInterp can count it as a position without producing a piece for it.
         */
        Token _token;
        TokenTemp(Token token, String str){
            this._token = token;
        }
    }
    
    // Known possible parsing states
    public static final int PARSING_NONE = 0;
    /**
     * Values returned by getParsingState; each names the innermost recognized element context on
     * the stack.
     */
    public static final int PARSING_RESULT = 1;
    public static final int PARSING_EXTRA_INFO = 2;
    public static final int PARSING_INTERPRETATION = 3;
    public static final int PARSING_SWI_LITERAL  = 4;
    public static final int PARSING_INPUT_POSTITN = 5;
    public static final int PARSING_INPUT_PREITN = 6;
    public static final int PARSING_SWI_WORD = 7;
    public static final int PARSING_POSTITN_WORD = 8;
    public static final int PARSING_PREITN_WORD = 9;
    public static final int PARSING_ALTERNATIVES = 4;
    private static final int PARSING_SLOT = 17;
    private static final int PARSING_SLOT_WORD = 18;
    private static final int PARSING_SLOT_TYPE = 19;
    private static final int PARSING_DETAILS = 20;
    private static final int PARSING_DETAILS_FILL = 21;
    private static final int PARSING_SWI_MEANING_FILLERS = 16;
    private static final int PARSING_WORD_ALTERNATIVES = 22;
    
    // Supported Element Tags in the NLSML
    public static final String ELEM_RESULT = "result";
    public static final String ELEM_INTERPRETATION = "interpretation";
    /**
     * Elements directly under this one, inside result, are stored as key/value pairs in
     * extraInformation.
     */
    public static final String ELEM_AUDIO_STATIS = "NSS_Audio_Statistics";
    public static final String ELEM_SWI_LITERAL = "SWI_literalTimings";
    public static final String ELEM_FILL = "fill"; 
    /**
     * Not read as tag names: startElement pushes input_postItn in place of input when the type
     * attribute is post-itn, and endElement maps both of these names back to input before matching
     * the end tag.
     */
    public static final String ELEM_INPUT_POSTITN = "input_postItn";
    public static final String ELEM_INPUT_PREITN = "input_preItn";
    public static final String ELEM_ALTERNATIVES = "alternatives";
    public static final String ELEM_SLOT = "slot";
    public static final String ELEM_SLOT_TYPE = "SLOT_TYPE";
    public static final String ELEM_DETAILS = "details";
    public static final String ELEM_INPUT = "input";
    public static final String ELEM_WORD = "word";
    public static final String ELEM_SWI_MEANING_FILLERS = "SWI_meaning_fillers";
    public static final String ELEM_WORD_ALTERNATIVE = "word_alternative";
    public static final String ELEM_WORD_ALTERNATIVES = "word_alternatives";

    
    // Supported Attributes
    public static final String ATTR_CONFIDENCE = "confidence";
    /**
     * characters also copies this value under the key IAL.
     */
    public static final String ATTR_INPUTAUDIOLENGTH = "InputAudioLength";
    public static final String ATTR_WORD_ID = "wordId";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_START = "start";
    public static final String ATTR_END = "end";
    public static final String ATTR_POST_ITN = "post-itn";
    private static final String ATTR_NAME = "name";
    /**
     * Word alternatives of this type become homophones; every other type becomes a spoken form
     * keyed by its type string.
     */
    public static final String WORD_ALTERNATIVE_TYPE_HOMOPHONE = "homophone";
    
    // Local variables
    private Stack<String> tokenStack = new Stack<String>();
    /**
     * One entry per closed alternatives element, chosen by pickSentence; set to null when an end
     * tag does not match the stack.
     */
    private ArrayList<SentenceImpl> sentences = new ArrayList<SentenceImpl>();
    private Map<String,String> extraInformation = new HashMap<String, String>();
    /**
     * Temporary sentences for the current alternatives block, filled word by word and cleared by
     * pickSentence after one is chosen.
     */
    private SentenceImpl SWISentence = null;
    private SentenceImpl postItnSentence = null;
    private SentenceImpl preItnSentence = null;
    /**
     * Read from the interpretation's confidence attribute and copied into each sentence created
     * afterwards; reset to 0 by pickSentence and pickFiller.
     */
    private double sentenceConfidence = 0;
    /**
     * Slot name to the slot sentences collected for it, in document order; read by pickInterp when
     * a closing fill marker names the slot.
     */
    private HashMap<String, ArrayList<SentenceImpl>> _fillerSentences = new HashMap<String, ArrayList<SentenceImpl>>();
    private List<InterpretationImpl> _interpretations = new ArrayList<InterpretationImpl>();
    /**
     * Created at each interpretation start and dereferenced by the slot type, details,
     * alternatives and interpretation end handling, so those elements are expected inside an
     * interpretation.
     */
    private InterpretationImpl _interpretation = null;
    /**
     * Set by a slot start that has a non-empty name attribute, and handed to _fillerSentences by
     * pickFiller at the slot end.
     */
    private SentenceImpl _slotSentence = null;
    private String _slotKey = null;
    /**
     * Accumulated text of the details fill element; pickInterp splits it on spaces.
     */
    private String _details_fill_str = null;
    /**
     * Name, accumulated text and confidence of the element opened while the state is
     * PARSING_DETAILS; the confidence keeps its previous value when that element has no confidence
     * attribute.
     */
    private String _currentSlotName = null;
    private String _currentSlotValue = null;
    private double _currentSlotConfidence = 0;
    
    // Maps from the word id to a hashtable<type, List<alternative words>>
    private Hashtable<Integer, Hashtable<String, List<String>>> _wordAlternativeTable 
        = new Hashtable<Integer, Hashtable<String, List<String>>>();
    
    // The wordId associated with the word currently being parsed
    private int _wordAlternativeWordId = 0;
    
    // The wordAlternativeType associated with the word currently being parsed
    private String _wordAlternativeType = null;
    
    // The text of the word alternative currently being parsed
    private String _wordAlternativeValue = null;
    
    // Helper methods
    private void startElementResult() throws SAXException
    {    
        // result must be the outermost element; a result opened while anything is on the stack
        // fails the parse.
        if(this.tokenStack.size() != 0)
        {
            throw new SAXException("StartElement> Found result but it is not the first token.");
        }
    }
    
    /**
     * A missing attribute leaves the previous value, which is 0 after each pickSentence or
     * pickFiller; a non-numeric value throws NumberFormatException rather than SAXException.
     */
    @SuppressWarnings("boxing")
    private void setSentenceConfidence(Attributes attributes) throws SAXException{
        //read the confidence score from attributes
        if(attributes.getLength() > 0 && attributes.getValue(ATTR_CONFIDENCE) != null)
        {
            sentenceConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
        }  
    }
    
    /**
     * Appends a token with empty text; characters fills it later through setWordText, which
     * targets the last token, so a word's text has to arrive before the next word starts. A
     * missing start, end or confidence still fails with NumberFormatException even when three
     * attributes are present.
     */
    private void createWord(Sentence sentence, Attributes attributes) throws SAXException{
        // create a new token with attributes and append it to given sentence
        if(attributes.getLength() < 3)
        {
            throw new SAXException("sentences is empty or attributes is missing in createWord!");
        }
        long startTime = Long.parseLong(attributes.getValue(ATTR_START));
        long endTime = Long.parseLong(attributes.getValue(ATTR_END));
        double confidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
        
        Token word = new TokenImpl("", startTime, endTime, confidence);
        ((SentenceImpl) sentence).appendTokenToSentence((TokenImpl)word);
    }
    
    private void setWordText(Sentence sentence, String content) throws SAXException{
        // set the text of the last token of the given sentence
        if(sentence.size() == 0)
        {
            throw new SAXException("sentence is empty in setWord!");
        }
        // The last token is the one createWord appended for the word element that is currently
        // open.
        int last = sentence.size() - 1;
        TokenImpl word = (TokenImpl)sentence.tokenAt(last);
        word.setWord(content);
    }
    
    /**
     * Called when alternatives closes. Prefers post-ITN, then SWI literal timings, then pre-ITN,
     * so a block with both a post-ITN input and SWI timings yields the post-ITN words. The chosen
     * sentence becomes the interpretation's inner sentence, which pickInterp later turns into
     * pieces.
     */
    private void pickSentence(){
        SentenceImpl sentence = null;
        // reset the temporary sentence pointers and temporary confidence score if the sentence has been picked
        if(postItnSentence != null){
            sentence = postItnSentence;
        }else if(SWISentence != null){
            sentence = SWISentence;
        }else if(preItnSentence != null){
            sentence = preItnSentence;
        }
        
        _interpretation.setInnerSentence(sentence);        
        sentences.add(sentence);
        // Clearing these lets the next alternatives block start empty; mergeWordAlternatives runs
        // before this because it reads postItnSentence.
        SWISentence = null;
        postItnSentence = null;
        preItnSentence = null;
        sentenceConfidence = 0;
    }
    
    /**
     * Runs on every slot end. A slot without a usable name has no sentence, so nothing is stored,
     * but the fields and confidence are still reset; repeated slots with the same name append to
     * one list.
     */
    private void pickFiller(){
        // save the sentence with the slot name and reset the temporary sentence pointers and temporary confidence score if the filler has been picked
        if((_slotKey != null) && (_slotSentence != null)){

            ArrayList<SentenceImpl> _tmpList = null;
            if(!_fillerSentences.containsKey(_slotKey)){
                _tmpList = new ArrayList<SentenceImpl>();
                _fillerSentences.put(_slotKey, _tmpList);
            }else{
                _tmpList = _fillerSentences.get(_slotKey);
            }
            
            _tmpList.add(_slotSentence);
        }
        _slotKey = null;
        _slotSentence = null;
        sentenceConfidence = 0;
        return;
    }
      
    /**
     * Runs when an interpretation closes and fills it with ordered pieces: tokens of the inner
     * sentence, plus slot dictation results where the fill text marks them. Without fill text,
     * every token becomes a piece.
     */
    private void pickInterp(){
        if (_details_fill_str != null && _interpretation.getInnerSentence() != null){
            Sentence innerSentence = _interpretation.getInnerSentence();
            Token vToken;
            // Splits each token's toString text on single spaces so fill positions count
            // individual words: a token whose text is New York yields two entries, the token and
            // then null, so a fill word landing on the second entry adds no piece.
            ArrayList<TokenTemp> noSpaceTokenList = new ArrayList<TokenTemp>();
            for (int i = 0; i < innerSentence.size (); i ++){
                vToken = innerSentence.tokenAt (i);
                String []strTokenList = vToken.toString().split (" "); 
                boolean firstToken = true;
                for (String str : strTokenList){
                    noSpaceTokenList.add (new TokenTemp (firstToken == true? vToken : null, str));
                    firstToken = false;
                }
            }

            String strCurrentTY = null;
            int countRealWords = 0;
            String [] aFill = _details_fill_str.split (" ");
            Token tmpToken = null;
            Interpretation.RawPiece rawPeice = null;
            // Example: tokens New York and please give entries [tok0, null, tok1]; fill "[city] *
            // * [/city] please" moves the count to 2 on the two stars, adds the city slot on the
            // closing marker, then adds tok1 for please.
            for (String fill: aFill){
                // "[name]" opens a slot, "[/name]" closes it, "*" skips a word, anything else is a plain token
                if (fill.startsWith ("[") && fill.endsWith ("]") && fill.startsWith ("[/") == false){
                    strCurrentTY = fill.substring (1, fill.length () - 1);
                }else if (fill.startsWith ("[/") && fill.endsWith ("]")){
                    // The slot sentences pickFiller collected under this name become the slot's
                    // dictation result, added both as an ordered piece and as a named slot.
                    DictationResult dictResult = new DictationResultImpl (_fillerSentences.get (strCurrentTY), null);
                    rawPeice = new Interpretation.RawPiece (Interpretation.RawPiece.Type.DICTATION_RESULT, strCurrentTY, dictResult);
                    _interpretation.addPiece (rawPeice);
                    _interpretation.addSlot (strCurrentTY,dictResult);
                    strCurrentTY = null;
                }else if (fill.equals ("*")){
                    countRealWords ++;
                    continue;
                }else{
                    tmpToken = null;
                    // A fill word past the end of the word list adds no piece but still advances
                    // the count.
                    if (countRealWords < noSpaceTokenList.size ()){
                        tmpToken = noSpaceTokenList.get (countRealWords)._token;
                    }

                    if (tmpToken != null){
                        rawPeice = new Interpretation.RawPiece (Interpretation.RawPiece.Type.TOKEN, "", tmpToken);
                        _interpretation.addPiece (rawPeice);
                    }
                    countRealWords ++;
                }
            }
        }else{
            Sentence sentence = _interpretation.getInnerSentence();
            if(sentence != null){
                for(int i = 0; i < sentence.size(); i++){
                    Token vToken = sentence.tokenAt(i);
                    _interpretation.addPiece(new Interpretation.RawPiece(Interpretation.RawPiece.Type.TOKEN, "", vToken));                
                }
            }
            
        }
        
        // An interpretation without an inner sentence is not added to the results.
        if (_interpretation.getInnerSentence () != null){
            _interpretations.add (_interpretation);
        }
        _interpretation = null;
        _details_fill_str = null;
        return;
    }
    
    /**
     * Recomputed from the whole stack on each call: walking from the bottom, a recognized name
     * moves the state only when the current state is its expected parent, and unrecognized names
     * leave the state unchanged, so text in an unrecognized descendant inherits the nearest
     * recognized context. Example: [result, interpretation, details, city] gives PARSING_DETAILS.
     */
    @SuppressWarnings("boxing")
    private int getParsingState()
    {
        int state = PARSING_NONE;
        for(int i = 0; i < tokenStack.size(); ++i)
        {
            // result resets the state wherever it appears in the stack.
            if(tokenStack.get(i).equals(ELEM_RESULT))
            {
                state = PARSING_RESULT;
            }
            else if(state == PARSING_RESULT && tokenStack.get(i).equals(ELEM_AUDIO_STATIS))
            {
                // Only direct children of NSS_Audio_Statistics count: for [result,
                // NSS_Audio_Statistics, InputAudioLength], i is 1 and size minus 2 is 1, so this
                // returns at once; the statistics element on top by itself leaves the state at
                // PARSING_RESULT.
                if(i == tokenStack.size() - 2)
                {
                    // We are parsing a value within the NSS_Audio_Statistics element
                    state = PARSING_EXTRA_INFO;
                    return state;
                }
            }
            else if(state == PARSING_RESULT && tokenStack.get(i).equals(ELEM_INTERPRETATION))
            {
                state = PARSING_INTERPRETATION;
            }
            else if(state == PARSING_INTERPRETATION && tokenStack.get(i).equals(ELEM_SWI_LITERAL))
            {
                state = PARSING_SWI_LITERAL;
            }
            else if(state == PARSING_INTERPRETATION && tokenStack.get(i).equals(ELEM_ALTERNATIVES))
            {
                state = PARSING_ALTERNATIVES;
            }
            else if(state == PARSING_INTERPRETATION && tokenStack.get(i).equals(ELEM_SWI_MEANING_FILLERS))
            {
                state = PARSING_SWI_MEANING_FILLERS;
            }
            else if(state == PARSING_SWI_MEANING_FILLERS && tokenStack.get(i).equals(ELEM_SLOT))
            {
                state = PARSING_SLOT;
            }
            else if(state == PARSING_SWI_LITERAL && tokenStack.get(i).equals(ELEM_WORD))
            {
                state = PARSING_SWI_WORD;
            }
            else if ((state == PARSING_SWI_LITERAL || state == PARSING_SWI_MEANING_FILLERS) && tokenStack.get(i).equals(ELEM_INPUT_POSTITN))
            {
                // input_postItn is only a stack name, present when startElement replaced a
                // post-itn input element.
                state = PARSING_INPUT_POSTITN;
            }
            else if(state == PARSING_INPUT_POSTITN && tokenStack.get(i).equals(ELEM_WORD))
            {
                state = PARSING_POSTITN_WORD;
            }
            else if (state == PARSING_INPUT_POSTITN && tokenStack.get(i).equals (ELEM_WORD_ALTERNATIVES) ){
                state = PARSING_WORD_ALTERNATIVES;
            }
            else if ((state == PARSING_SWI_LITERAL || state == PARSING_SWI_MEANING_FILLERS) && tokenStack.get(i).equals(ELEM_INPUT_PREITN))
            {
                state = PARSING_INPUT_PREITN;
            }
            else if(state == PARSING_INPUT_PREITN && tokenStack.get(i).equals(ELEM_WORD))
            {
                state = PARSING_PREITN_WORD;
            }
            else if(state == PARSING_SLOT && tokenStack.get(i).equals(ELEM_WORD))
            {
                state = PARSING_SLOT_WORD;
            }
            else if(state == PARSING_INTERPRETATION && tokenStack.get(i).equals(ELEM_SLOT_TYPE))
            {
                state = PARSING_SLOT_TYPE;
            }
            else if(state == PARSING_INTERPRETATION && tokenStack.get(i).equals(ELEM_DETAILS))
            {
                state = PARSING_DETAILS;
            }
            else if(state == PARSING_DETAILS && tokenStack.get(i).equals(ELEM_FILL))
            {
                state = PARSING_DETAILS_FILL;
            }
        }
        
        return state;
    }
    
    // Implementing SAX DefaultHandler API
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        Logger.debug (this, "Received startElement " + localName);

        // token is what gets pushed; it differs from localName only for a typed input. A
        // word_alternative is pushed twice, once by startElementWordAlternative and once at the
        // end of this method.
        String token = localName;
        if(localName.equals(ELEM_RESULT))
        {
            startElementResult();
        }
        else if(localName.equals(ELEM_INTERPRETATION))
        {
            // The interpretation keeps the confidence read here; without the attribute it gets
            // sentenceConfidence as it stands, which is 0 after any earlier pick.
            setSentenceConfidence(attributes);
            _interpretation = new InterpretationImpl(sentenceConfidence);
        }
        else if(localName.equals(ELEM_SWI_LITERAL))
        {
            SWISentence = new SentenceImpl();
            
            // set the confidence score to the sentence
            SWISentence.setConfidenceScore(sentenceConfidence);
        }      
        else if (localName.equals (ELEM_WORD_ALTERNATIVE) && (PARSING_WORD_ALTERNATIVES == getParsingState ())){
            startElementWordAlternative(attributes);
        }
        else if(localName.equals(ELEM_INPUT)) 
        {
            if(attributes.getLength() > 0 && attributes.getValue(ATTR_TYPE) != null)
            {
                if(attributes.getValue(ATTR_TYPE).equals(ATTR_POST_ITN))
                {
                    token = ELEM_INPUT_POSTITN;
                    // create a new postItn sentence
                    postItnSentence = new SentenceImpl();
                    
                    // set the confidence score to the sentence
                    postItnSentence.setConfidenceScore(sentenceConfidence);
                }
                else if(attributes.getValue(ATTR_TYPE).equals(ATTR_POST_ITN))
                {
                    token = ELEM_INPUT_POSTITN;
                    // create a new preItn sentence
                    preItnSentence = new SentenceImpl();
                    
                    // set the confidence score to the sentence
                    preItnSentence.setConfidenceScore(sentenceConfidence);
                }
                
                // Inside a slot, the input's confidence attribute becomes the slot sentence's
                // score, so the attribute must be present and numeric there.
                if(_slotSentence != null){
                    double score = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
                    _slotSentence.setConfidenceScore(score);
                }
            } 
        }
        else if(localName.equals(ELEM_SLOT)){
            // A slot with no name or an empty name leaves _slotKey and _slotSentence as they are.
            int length = attributes.getLength();
            String attrValue = attributes.getValue(ATTR_NAME);
            if(length > 0 && attrValue != null && !attrValue.equals("")){
                _slotKey = attrValue;
                _slotSentence = new SentenceImpl();
            }
        }
        else if(localName.equals(ELEM_WORD))
        {
            // the state is computed before the word is pushed, so it is still the enclosing element's state
            if(getParsingState() == PARSING_SWI_LITERAL) 
            {
                createWord(SWISentence, attributes);
            }
            else if(getParsingState() == PARSING_INPUT_POSTITN) 
            {
                createWord(postItnSentence, attributes);
            }
            else if(getParsingState() == PARSING_INPUT_PREITN) 
            {
                createWord(preItnSentence, attributes);
            } else if(getParsingState() == PARSING_SLOT){
                createWord(_slotSentence, attributes);
            }
        }
        
        // Any element opened while the state is PARSING_DETAILS, fill included, starts a new
        // details value named after the element; endElement records it when that element closes.
        if(getParsingState() == PARSING_DETAILS)
        {
            _currentSlotName = localName;
            _currentSlotValue = null;
            if(attributes.getLength() > 0 && attributes.getValue(ATTR_CONFIDENCE) != null)
            {
                _currentSlotConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
            }  
        }

        // push to stack
        this.tokenStack.push(token);
    }


    
    @Override
    public void endElement(String namespaceURI, String localName, String rawName) throws SAXException
    {
        Logger.debug (this, "Received endElement " + localName);

        // Popping first means getParsingState below sees the parent's context.
        String token = this.tokenStack.pop(); 
        if(token.equals(ELEM_INPUT_POSTITN)){
            token = ELEM_INPUT;
        } else if (token.equals(ELEM_INPUT_PREITN)){
            token = ELEM_INPUT;
        }
        
        // On mismatch the sentences and extra information become null and the remaining end
        // handling is skipped; no exception is thrown.
        if(token.equals(localName) == false)
        {
                // parsing error, nullify
                this.sentences = null;
                this.extraInformation = null;
        }else{
            // End adding a new slot
            if(localName.equals(ELEM_SLOT)){
                pickFiller();
            }
            if(localName.equals(ELEM_INTERPRETATION)){
                
                pickInterp();
            }
            // mergeWordAlternatives runs before pickSentence because pickSentence clears
            // postItnSentence, which the merge indexes by word id.
            if(localName.equals(ELEM_ALTERNATIVES)){
                mergeWordAlternatives();
                pickSentence();
            }
            // After the pop, PARSING_DETAILS means the closed element was opened under details, so
            // its text and confidence become a slot of the interpretation; closing fill adds a
            // slot named fill.
            if (getParsingState() == PARSING_DETAILS)
            {
                _interpretation.addSlot(_currentSlotName, _currentSlotValue, _currentSlotConfidence);
            }

            // endElementWordAlternative pops the second word_alternative entry pushed at start,
            // the first having been popped above.
            if(localName.equals(ELEM_WORD_ALTERNATIVE)){
                endElementWordAlternative();
            }      
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split text into several calls; details values below are appended, the others are
        // replaced by each call.
        Logger.debug (this, "Received characters: " + new String(ch, start, length));

        StringBuffer value = new StringBuffer(length); 
        value.append(ch,start,length);
        // The state is computed with the element that owns this text still on the stack.
        int state = getParsingState();
        
        if(state == PARSING_EXTRA_INFO)
        {
            // We found a value inside NSS_Audio_Statistics
            String key = this.tokenStack.peek();
            // InputAudioLength ends up stored under both IAL and its own name.
            if(key.equals(ATTR_INPUTAUDIOLENGTH)){
                extraInformation.put("IAL",new String(value));
            }
            extraInformation.put(key,new String(value));
        } else if(state == PARSING_SWI_WORD){
            setWordText(SWISentence, new String(value));
        } else if(state == PARSING_POSTITN_WORD){
            setWordText(postItnSentence, new String(value));
        } else if(state == PARSING_PREITN_WORD){
            setWordText(preItnSentence, new String(value));
        } else if(state == PARSING_SLOT_WORD){
            if(_slotSentence != null){
                setWordText(_slotSentence, new String(value));
            }
        } else if (state == PARSING_SLOT_TYPE){
            _interpretation.setSlotType(new String(value));
        } else if(state == PARSING_DETAILS_FILL)
        {
            // Fill text goes both into the string pickInterp splits and into the value recorded as
            // the fill slot.
            _details_fill_str = (_details_fill_str == null ? "" : _details_fill_str) + value;
            _currentSlotValue = (_currentSlotValue == null ? "" : _currentSlotValue) + value;
        } else if(state == PARSING_DETAILS)
        {
            _currentSlotValue = (_currentSlotValue == null ? "" : _currentSlotValue) + value;
        } else if (state == PARSING_WORD_ALTERNATIVES){
            _wordAlternativeValue = new String(value);
        }
    }
    
    /**
     * Applies the alternatives gathered by endElementWordAlternative to the post-ITN sentence,
     * then clears the table so the next alternatives block starts empty. wordId is the zero-based
     * token index passed to tokenAt; words within one list are added in insertion order, while
     * word ids and types come out in Hashtable iteration order.
     */
    private void mergeWordAlternatives() throws SAXException
    {
        // No word alternatives, so do nothing
        if(this._wordAlternativeTable.size() == 0)
        {
            return;
        }
        
        // If there are word alternatives, then there must be a post-itn sentence
        if(this.postItnSentence == null)
        {
            throw new SAXException("There is no Post-ITN sentence in current context for word alternatives");
        }
        
        // Go through every id and struct the necessary information to the correct word alternative
        for(Iterator<Map.Entry<Integer, Hashtable<String, List<String>>>> it = this._wordAlternativeTable.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Integer, Hashtable<String, List<String>>> wordAlternatives = it.next();
            TokenImpl token = (TokenImpl) this.postItnSentence.tokenAt(wordAlternatives.getKey());
            
            // Get the respective types of word alternatives
            for(Iterator<Map.Entry<String, List<String>>> typeIt = wordAlternatives.getValue().entrySet().iterator(); typeIt.hasNext(); )
            {
                Map.Entry<String, List<String>> wordAlternativeType = typeIt.next();
                String altType = wordAlternativeType.getKey();
                
                // Go through all word alternatives of the given word and type
                for(Iterator<String> altWordsIt = wordAlternativeType.getValue().iterator(); altWordsIt.hasNext();)
                {
                    String altWord = altWordsIt.next();
                    if(altType.equals(WORD_ALTERNATIVE_TYPE_HOMOPHONE))
                    {
                        token.addHomophone(altWord);
                    }
                    else
                    {
                        token.addSpokenForm(altType, altWord);
                    }
                
                }
            }
        }
        
        this._wordAlternativeTable.clear();
    }
    
    /**
     * Pushes word_alternative on top of word_alternatives before checking attributes, then records
     * the word id and type that endElementWordAlternative files the text under; wordId must parse
     * as an integer.
     */
    private void startElementWordAlternative(Attributes attributes) throws SAXException
    {
        // Make sure we are inside the right tag
        if(this.tokenStack.isEmpty() || !this.tokenStack.peek().equals(ELEM_WORD_ALTERNATIVES))
        {
            throw new SAXException("StartElement> The word_alternative token was found without a word_alternatives being opened before.");
        }
        
        this.tokenStack.push(ELEM_WORD_ALTERNATIVE);
        
        String wordId = attributes.getValue(ATTR_WORD_ID);
        String type = attributes.getValue(ATTR_TYPE);
        
        // If did not get the word id or the type, then we throw an error
        if(wordId == null)
        {
            throw new SAXException("StartElement> There is no wordId associated with this word_alternative.");
        }

        if(type == null)
        {
            throw new SAXException("StartElement> There is no type associated with this word_alternative.");
        }

        // The types will be used as the key for a hashtable
        try{
            this._wordAlternativeWordId = Integer.parseInt(wordId);
            this._wordAlternativeType = type;
        }
        catch(NumberFormatException nfe)
        {
            throw new SAXException("StartElement> Could not parse the wordId : " + wordId, nfe);
        }
    }
    
    /**
     * Files the collected text under its word id and type, creating the nested table and list on
     * first use, then resets the three fields; a word alternative with no text throws.
     */
    private void endElementWordAlternative() throws SAXException{
        // If there is no stack or the top value is not a word_alternative, then something strange occurs
        if(this.tokenStack.isEmpty() || this.tokenStack.peek() != ELEM_WORD_ALTERNATIVE)
        {
            throw new SAXException("End Element> The top of the stack does not contain the token " + ELEM_WORD_ALTERNATIVE);
        }
        
        if(this._wordAlternativeValue == null)
        {
            throw new SAXException("Did not get any character from word");
        }
        
        // Add the word alternative to a hash table of lists
        Hashtable<String, List<String>> altTable = this._wordAlternativeTable.get(this._wordAlternativeWordId);
        if(altTable == null)
        {
            altTable = new Hashtable<String, List<String>>();
            this._wordAlternativeTable.put(this._wordAlternativeWordId, altTable);
        }
        
        List<String> altWords = altTable.get(this._wordAlternativeType);
        if(altWords == null)
        {
            altWords = new LinkedList<String>();
            altTable.put(this._wordAlternativeType, altWords);
        }
        
        altWords.add(this._wordAlternativeValue);
        
        this._wordAlternativeWordId = 0;
        this._wordAlternativeType = null;
        this._wordAlternativeValue = null;
        
        // Pop this off the stack
        this.tokenStack.pop();
    }
    
    // Implementing ResultsHandler API
    @Override
    public DictationResultImpl getDictationResult()
    {
        // Builds a new result on each call from the live list and map; both are null after a
        // mismatched end tag.
        return new DictationResultImpl(this.sentences, this.extraInformation);
    }

    @Override
    public InterpretationResult getInterpretationResult ()
    {
        // Returns null rather than an empty result when no interpretation was kept.
        return ( this._interpretations != null && this._interpretations.size () > 0 ) ? new InterpretationResult (this._interpretations, this.extraInformation) : null;  
    }    
}

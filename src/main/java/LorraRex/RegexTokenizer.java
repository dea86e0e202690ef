/*
 * Steps a regex Matcher through its input and keeps the bounds of the current match and the end of
 * the previous one. The constructor calls reset, which rewinds and runs the first find. hasMatch
 * reports only the result of that first find, while each advance returns its own result and
 * updates the bounds.
 */
package LorraRex;

import java.util.regex.Matcher;

/**
 * Provides tokenizing/parsing functionality based on regular expressions.
 */
class RegexTokenizer {

    private Matcher matcher = null;
    private int matchStart = 0;
    private int matchEnd = 0;
    
    private int previousEnd = 0;
    private boolean current = false;
    private String input = "";

    public RegexTokenizer( String input, Matcher matcher ) {
        this.input = input;
        this.matcher = matcher;
        reset();
    }
    
    public boolean hasMatch() {
        return current; 
    }
    
    /**
     * On failure, the bounds keep the last successful match. A null matcher always gives false.
     */
    public boolean advance() {
        boolean result = false;
        if ( matcher != null ) {
            result = matcher.find();
            if ( result ) {
                previousEnd  = matchEnd;
                matchStart   = matcher.start();
                matchEnd     = matcher.end();
            }
        }
        return result;
    }
    
    public String group( int group ) {
        return matcher.group(group);
    }
    
    /**
     * Clears the bounds before the first find, so previousEnd is 0 after the first match.
     */
    public void reset() {
        if ( matcher != null )
            matcher.reset();
        matchStart = 0;
        matchEnd = 0;
        previousEnd = 0;
        
        current = advance();
    }
}

/*
 * Checked exception whose text is kept in its own field and read with getError; getMessage stays
 * null because the text never reaches Exception.
 */
package com.mellalin.itmarket;

public class LDFilePropertiesException extends Exception
{
    private static final long serialVersionUID = 1L;
    private String mistake = "";
    
    public LDFilePropertiesException()
    {
        mistake = "";
    }
    
    public LDFilePropertiesException(String error)
    {
        mistake = error;
    }
    
    public String getError()
    {
        return mistake;
    }
}

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class for reading tokens.
 */
public final class TokenReader
{

	public Vector			tokens;										// Array of Strings.
	public Enumeration		tokenEnum;
	public int				remaining			= 0;
	

	
	/**
	 * Create TokenReader and read tokens.
	 * 
	 * @param str String to tokenize.
	 * @param splitch Separator character.
	 */
	public TokenReader(String str, char splitch)
	{
		split(str, splitch);
	}

	
	
	/**
	 * Split String into substrings.
	 * 
	 * @param str String to split up.
	 * @param splitch Delimiter.
	 */
	private void split(String str, char splitch)
	{
		// Empty tokens between delimiters are kept as "", and only an empty final piece is
		// dropped. So "a\nb\n" gives two tokens and "" gives none.
		tokens = new Vector();
		int i = 0, k = 0;
		while ((k = str.indexOf(splitch, i)) >= 0)
		{
			tokens.addElement(str.substring(i, k));
			i = k + 1;
		}
		if (str.substring(i).equals("") == false)
		{
			tokens.addElement(str.substring(i));
		}
		this.remaining = tokens.size();
		tokenEnum = tokens.elements();
	}

	public final String next()
	{
		// After the last token nextElement throws NoSuchElementException and remaining goes
		// negative.
		this.remaining--;
		return (String)tokenEnum.nextElement();
	}
	

	
}

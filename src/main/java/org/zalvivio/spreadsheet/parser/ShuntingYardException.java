package org.zalvivio.spreadsheet.parser;

/**
 * Exception to handle errors in the shunting yard algorithm for parsing formulas
 */
public class ShuntingYardException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 1401644720708972739L;

	/**
	 * Constructer with instance of detailMessage
	 * 
	 * @param detailMessage
	 */
	public ShuntingYardException(String detailMessage)
	{
		// There is no string resource constructor, so every message arrives already built.
		super(detailMessage);
	}

	/**
	 * Constructer with instance of detailMessage and Throwable cause
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public ShuntingYardException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	/**
	 * Constructer with instance of Throwable cause
	 * 
	 * @param throwable
	 */
	public ShuntingYardException(Throwable throwable)
	{
		super(throwable);
	}

}

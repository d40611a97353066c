package org.zalvivio.spreadsheet.parser;

import android.content.Context;

/**
 * Exception to handle errors when parsing formulas
 */
public class ParserException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 3630795752831177423L;

	/**
	 * Current position of parser
	 */
	private int position;

	/**
	 * Constructer with string resource
	 * 
	 * @param context
	 * @param stringId
	 */
	public ParserException(Context context, int stringId)
	{
		super(getString(context, stringId));
		// -1 means no parser position is known. Every constructor starts here, and setPosition is
		// the only way to change it.
		position = -1;
	}

	/**
	 * Constructer with string resource and int replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 */
	public ParserException(Context context, int stringId, int num1)
	{
		// Every "%num1" in the resource text becomes the decimal number, such as 3 or -1.
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)));
		position = -1;
	}

	/**
	 * Constructer with string resource and int replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 * @param num2
	 */
	public ParserException(Context context, int stringId, int num1, int num2)
	{
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)).replaceAll(
				"%num2", Integer.toString(num2)));
		position = -1;
	}

	/**
	 * Constructer with string resource and int replacement and Throwable cause
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 * @param num2
	 * @param throwable
	 */
	public ParserException(Context context, int stringId, int num1, int num2, Throwable throwable)
	{
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)).replaceAll(
				"%num2", Integer.toString(num2)), throwable);
		position = -1;
	}

	/**
	 * Constructer with string resource and int replacement and Throwable cause
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 * @param throwable
	 */
	public ParserException(Context context, int stringId, int num1, Throwable throwable)
	{
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)), throwable);
		position = -1;
	}

	/**
	 * Constructer with string resource and string replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param str
	 */
	public ParserException(Context context, int stringId, String str)
	{
		// str is copied as it is, '$' and '\' included.
		super(getString(context, stringId).replace("%str", str));
		position = -1;
	}

	/**
	 * Constructer with string resource and Throwable cause
	 * 
	 * @param context
	 * @param stringId
	 * @param throwable
	 */
	public ParserException(Context context, int stringId, Throwable throwable)
	{
		super(getString(context, stringId), throwable);
		position = -1;
	}

	/**
	 * Constructer with string detailMessage
	 * 
	 * @param detailMessage
	 */
	public ParserException(String detailMessage)
	{
		super(detailMessage);
		position = -1;
	}

	/**
	 * Constructer with instance of detailMessage and Throwable cause
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public ParserException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		position = -1;
	}

	/**
	 * Constructer with Throwable cause
	 * 
	 * @param throwable
	 */
	public ParserException(Throwable throwable)
	{
		super(throwable);
		position = -1;
	}

	/**
	 * @return the parser position
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * @param pos the parser position to set
	 */
	public ParserException setPosition(int pos)
	{
		// Returns this so a position can be attached where the exception is thrown, as in throw
		// new ParserException(msg).setPosition(4).
		position = pos;
		return this;
	}

	/**
	 * Get string from resources
	 */
	private static String getString(Context context, int stringId)
	{
		// Without a context no resource can be read, so every message built from a string id
		// becomes empty.
		if (context != null)
			return context.getString(stringId);
		else
			return "";
	}
}

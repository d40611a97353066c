package org.zalvivio.spreadsheet.parser;

import android.content.Context;

/**
 * Exception to handle errors when calculating formulas
 */
public class CalculateException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = -4039187980459977679L;

	/**
	 * Constructer with string resource
	 * 
	 * @param context
	 * @param stringId
	 */
	public CalculateException(Context context, int stringId)
	{
		super(getString(context, stringId));
	}

	/**
	 * Constructer with string resource and int replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 */
	public CalculateException(Context context, int stringId, int num1)
	{
		// Every "%num1" in the resource text becomes the decimal number, such as 3 or -1. Digits
		// and a minus sign carry no special meaning in a regex replacement.
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)));
	}

	/**
	 * Constructer with string resource and int replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 * @param num2
	 */
	public CalculateException(Context context, int stringId, int num1, int num2)
	{
		// %num1 is replaced before %num2. Neither number's text contains a '%', so the order does
		// not change the result.
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)).replaceAll(
				"%num2", Integer.toString(num2)));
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
	public CalculateException(Context context, int stringId, int num1, int num2, Throwable throwable)
	{
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)).replaceAll(
				"%num2", Integer.toString(num2)), throwable);
	}

	/**
	 * Constructer with string resource and int replacement and Throwable cause
	 * 
	 * @param context
	 * @param stringId
	 * @param num1
	 * @param throwable
	 */
	public CalculateException(Context context, int stringId, int num1, Throwable throwable)
	{
		super(getString(context, stringId).replaceAll("%num1", Integer.toString(num1)), throwable);
	}

	/**
	 * Constructer with string resource and string replacement
	 * 
	 * @param context
	 * @param stringId
	 * @param str
	 */
	public CalculateException(Context context, int stringId, String str)
	{
		// str is copied as it is, '$' and '\' included.
		super(getString(context, stringId).replace("%str", str));
	}

	/**
	 * Constructer with string resource and Throwable cause
	 * 
	 * @param context
	 * @param stringId
	 * @param throwable
	 */
	public CalculateException(Context context, int stringId, Throwable throwable)
	{
		super(getString(context, stringId), throwable);
	}

	/**
	 * Constructer with string detailMessage
	 * 
	 * @param detailMessage
	 */
	public CalculateException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Constructer with instance of detailMessage and Throwable cause
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public CalculateException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	/**
	 * Constructer with Throwable cause
	 * 
	 * @param throwable
	 */
	public CalculateException(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Get string from resources
	 * 
	 * @param context
	 * @param stringId
	 * @return the string, or an empty string without a context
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

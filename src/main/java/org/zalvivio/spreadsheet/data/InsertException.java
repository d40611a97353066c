package org.zalvivio.spreadsheet.data;

import android.content.Context;

public class InsertException extends Exception
{

	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 4443441771253223927L;

	/**
	 * Default constructer
	 */
	public InsertException()
	{
	}

	/**
	 * Constructer with string resource
	 * 
	 * @param context
	 * @param messageId
	 */
	public InsertException(Context context, int messageId)
	{
		super(getString(context, messageId));
	}

	/**
	 * Constructer with string resource and string replacement
	 * 
	 * @param context
	 * @param messageId
	 * @param str
	 */
	public InsertException(Context context, int messageId, String str)
	{
		// Every "%str" in the resource text is replaced by str as it is, '$' and '\' included. With
		// a null context the message is empty.
		super(getString(context, messageId).replace("%str", str));
	}

	/**
	 * Constructer with instance of detailMessage
	 * 
	 * @param detailMessage
	 */
	public InsertException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Constructer with instance of detailMessage and Throwable cause
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public InsertException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	/**
	 * Constructer with instance of Throwable cause
	 * 
	 * @param throwable
	 */
	public InsertException(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Get the string from resources
	 * 
	 * @param context
	 * @param messageId
	 * @return the string, or an empty string without a context
	 */
	private static String getString(Context context, int messageId)
	{
		if (context != null)
			return context.getString(messageId);
		else
			return "";
	}
}

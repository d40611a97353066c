package org.zalvivio.spreadsheet.data;

import android.content.Context;

/**
 * Exception for cell reference problems (e.g. label or cell not found)
 */
public class CellReferenceException extends Exception
{
	private static final long serialVersionUID = 4605898797638530019L;

	/**
	 * Constructor with no error message
	 */
	public CellReferenceException()
	{
		super();
	}

	/**
	 * Constructor with a string resource
	 * @param context
	 * @param stringResourceId of the message string in the context
	 */
	public CellReferenceException(Context context, int stringResourceId)
	{
		// With a null context the message is empty.
		super(getString(context, stringResourceId));
	}
	
	/**
	 * Constructor with a string resource
	 * @param context
	 * @param stringResourceId of the message string in the context
	 * @param replacement string to replace '%str' with in the message
	 */
	public CellReferenceException(Context context, int stringResourceId, String replacement)
	{
		// The replacement is copied as it is, "$" and "\" included. Only the %str form is replaced.
		super(getString(context, stringResourceId).replace("%str", replacement));
	}

	public CellReferenceException(String detailMessage)
	{
		super(detailMessage);
	}

	public CellReferenceException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public CellReferenceException(Throwable throwable)
	{
		super(throwable);
	}
	
	/**
	 * Used to get the string in the constructor (between constructors and super())
	 * @param context can be null
	 * @param stringResourceId
	 * @return the string, or a blank if the context is null
	 */
	private static String getString(Context context, int stringResourceId)
	{
		// context.getString resolves the resource id in the app's current locale.
		return (context == null) ? "" : context.getString(stringResourceId);
	}

}

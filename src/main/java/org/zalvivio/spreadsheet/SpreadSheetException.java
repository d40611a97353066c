/*
 * Builds checked exceptions whose message comes from a string resource, with optional placeholder
 * substitution and a cause. Literal "%str" is replaced with a string and "%num" with a number. A
 * null context gives an empty message. For example, a resource reading "Cannot open %str" with
 * "a.csv" becomes "Cannot open a.csv".
 */
package org.zalvivio.spreadsheet;

import android.content.Context;

public class SpreadSheetException extends Exception
{
	public SpreadSheetException(Context context, int stringResourceId)
	{
		super(getString(context, stringResourceId));
	}

	public SpreadSheetException(Context context, int stringResourceId, String replacement)
	{
		// this constructor is only for exceptions with one additional string element
		super(getString(context, stringResourceId).replace("%str", replacement));
	}

	public SpreadSheetException(Context context, int stringResourceId,
	                            String replacement, int number)
	{
		// this constructor is only for exceptions with one additional string element
		// and one additional integer element
		super(getString(context, stringResourceId).
				replace("%str", replacement).replaceAll("%num", "" + number));
	}

	public SpreadSheetException(Context context, int stringResourceId, Throwable throwable)
	{
		super(getString(context, stringResourceId), throwable);
	}

	public SpreadSheetException(Context context, int stringResourceId,
	                            String replacement, Throwable throwable)
	{
		super(getString(context, stringResourceId).replace("%str", replacement), throwable);
	}

	public SpreadSheetException(String string)
	{
		super(string);
	}

	public SpreadSheetException(String string, Throwable throwable)
	{
		super(string, throwable);
	}

	private static String getString(Context context, int stringResourceId)
	{
		// Without a context no resource can be read, so the message is empty.
		return context != null ? context.getString(stringResourceId) : "";
	}

	private static final long serialVersionUID=7803513405532312697L;

}

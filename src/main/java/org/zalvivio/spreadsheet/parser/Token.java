/*
 * Holds one piece of a parsed formula: its text, a numeric type code from the constants below, and
 * an optional Function. For value tokens the text is also parsed once into a BigDecimal, which
 * getBigDecimalValue hands back. Otherwise the text is parsed on each call, and an empty or null
 * text counts as zero. The types array names each code for toString.
 */
package org.zalvivio.spreadsheet.parser;

import android.content.Context;

import java.math.BigDecimal;
import java.math.MathContext;

import org.zalvivio.spreadsheet.R;

public class Token
{
	public final static int TYPE_FUNCTION = 1;
	public final static int TYPE_OPERATOR = 2;
	public final static int TYPE_RANGE = 3;
	public final static int TYPE_REFERENCE = 4;
	public final static int TYPE_VALUE = 5;
	public final static int TYPE_OPENBRACKET = 6;
	public final static int TYPE_CLOSEBRACKET = 7;
	public final static int TYPE_COMMA = 8;
	public final static int TYPE_STRING = 9;
	public final static int TYPE_PERCENT = 10;
	public final static int TYPE_COMPARATOR = 11;
	public final static int TYPE_BOOLEAN = 12;

	/**
	 * Names are looked up by type minus one, so codes 1 to 12 map in order; for example,
	 * TYPE_COMMA 8 gives "Comma".
	 */
	public static String[] types = new String[] { "Function", "Operator", "Range", "Reference",
			"Value", "Open", "Close", "Comma", "String", "Percent", "Comparitor", "Boolean" };

	private String value;
	private BigDecimal bigDecimalValue = null;
	private int type;
	private Function function;

	public Token(int value, int type)
	{
		// The BigDecimal is set for any type, not only TYPE_VALUE.
		this.bigDecimalValue = new BigDecimal(value);
		this.value = "" + value;
		this.type = type;
		this.function = null;
	}

	public Token(String value, int type)
	{
		// if value, also set bigDecimal
		if (type == Token.TYPE_VALUE)
		{
			try
			{
				this.bigDecimalValue = new BigDecimal(value);
			}
			catch (NumberFormatException ex)
			{
				// Text that is not a number leaves the cache empty, so getBigDecimalValue parses
				// it again and throws at that point.
				this.bigDecimalValue = null;
			}
		}
		else
			this.bigDecimalValue = null;

		this.value = value;
		this.type = type;
		this.function = null;
	}

	public Token(String value, int type, Function function)
	{
		// if value, also set bigDecimal
		if (type == Token.TYPE_VALUE)
		{
			try
			{
				this.bigDecimalValue = new BigDecimal(value);
			}
			catch (NumberFormatException ex)
			{
				this.bigDecimalValue = null;
			}
		}
		else
			this.bigDecimalValue = null;

		this.value = value;
		this.type = type;
		this.function = function;
	}

	public Token(BigDecimal value, int type)
	{
		// if value, also set bigDecimal
		if (type == Token.TYPE_VALUE)
			this.bigDecimalValue = value;
		else
			this.bigDecimalValue = null;

		// toPlainString avoids exponent form, so 1E+3 is stored as "1000".
		this.value = value.toPlainString();
		this.type = type;
		this.function = null;
	}

	public Token(boolean value, int type)
	{
		this.bigDecimalValue = null;
		this.value = Boolean.toString(value);
		this.type = type;
		this.function = null;
	}

	public BigDecimal getBigDecimalValue(Context context) throws NumberFormatException
	{
		BigDecimal ret = null;

		// if value provided
		if (value != null && !"".equals(value))
		{
			try
			{
				// if big decimal, prevent further processing
				if (bigDecimalValue != null)
					ret = bigDecimalValue;
				else
					ret = new BigDecimal(value, MathContext.UNLIMITED);
			}
			catch (NumberFormatException ex)
			{
				// throw error - send correct message
				String msg = context.getString(R.string.invalidNumber);
				// The message is the invalidNumber resource text followed by the parser's own
				// message.
				throw new NumberFormatException(msg + ex.getMessage());
			}
		}
		else
		// build default
		{
			ret = new BigDecimal(0, MathContext.UNLIMITED);
		}

		return ret;
	}

	public boolean getBooleanValue()
	{
		// parseBoolean gives true only for "true" in any letter case; any other text, or null,
		// gives false.
		return Boolean.parseBoolean(value);
	}

	public Function getFunction()
	{
		return function;
	}

	public void setFunction(Function function)
	{
		this.function = function;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getValue(Context context)
	{
		return (value == null) ? "" : value;
	}

	public void setValue(String token)
	{
		// Only the text changes; a BigDecimal cached by a constructor is kept and still returned
		// by getBigDecimalValue.
		this.value = token;
	}

	@Override
	public String toString()
	{
		return value + ":" + types[type - 1];
	}
}

/*
 * Describes each spreadsheet function as an immutable descriptor and evaluates calls to it.
 * getFunction looks a name up in the functions array, and the caller then passes the descriptor
 * and its already evaluated argument tokens to callFunction, callStringFunction or
 * callBooleanFunction. Each of these branches first on the parameter kind and then on the type
 * code. Single-value arguments become BigDecimal, read as literals or through a cell reference,
 * while range arguments are "start:end" text that Data decodes into row and column bounds, swapped
 * into ascending order. Range functions calculate each cell before reading its display value, and
 * date functions parse and format text with the device's date and time formats taken from the
 * Context.
 */
package org.zalvivio.spreadsheet.parser;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.data.Cell;
import org.zalvivio.spreadsheet.data.CellReferenceException;
import org.zalvivio.spreadsheet.data.Data;

public class Function {

	/**
	 * Gates both debug_log overloads; while false nothing reaches the Android log, though the
	 * message strings at each call site are still built before the call.
	 */
	private static boolean debug = false;

	/**
	 * Does not accept parameters
	 */
	public static final int PARAM_EMPTY = 0;

	/**
	 * Accepts only a single value as a parameter
	 */
	public static final int PARAM_VALUE = 1;

	/**
	 * Accepts only a range as a parameter
	 */
	public static final int PARAM_RANGE = 2;

	/**
	 * Function takes a boolean and processes the results
	 */
	public static final int PARAM_IF = 3;

	/**
	 * Function takes a string (or cell reference)
	 */
	public static final int PARAM_STRING = 4;

	/**
	 * Lookup function taking three parameters
	 */
	public static final int PARAM_LOOKUP = 5;
	
	/**
	 * Function takes three parameters, range, match value, and range
	 */
	public static final int PARAM_SUMIF = 6;

	/**
	 * Function returns a value
	 */
	public static final int RETURN_NUM = 0;

	/**
	 * Function returns a string
	 */
	public static final int RETURN_STRING = 1;

	/**
	 * Function returns a boolean
	 */
	public static final int RETURN_BOOLEAN = 2;

	/**
	 * Unknown function
	 */
	public static final int NO_FN = 0;

	/**
	 * Type codes used as case labels in the call methods' switches. A code only needs to be
	 * distinct among the codes handled by the same switch, and a descriptor reaches a case only
	 * when its paramType sends it into that switch.
	 */
	private static final int FN_ABS  =  1;
	private static final int FN_ACOS =  2;
	private static final int FN_ASIN =  3;
	private static final int FN_ATAN =  4;
	private static final int FN_AVG  =  5;
	private static final int FN_COS  =  6;
	private static final int FN_COUNT=  7;
	private static final int FN_COUNTA= 8;
	private static final int FN_COUNTNEG= 9;
	private static final int FN_COUNTPOS = 10;
	private static final int FN_DATE =  11;
	private static final int FN_DAY  =  12;
	private static final int FN_DOW  =  13;
	private static final int FN_FACT =  14;
	private static final int FN_IF   =  18;
	private static final int FN_ISNUMBER = 19;
	private static final int FN_ISSTRING = 20;
	private static final int FN_MAX  =  21;
	private static final int FN_MIN  =  22;
	private static final int FN_MOD	 =  23;
	private static final int FN_MONTH=	24;
	private static final int FN_NOW  = 	35;
	private static final int FN_PI   =  25;
	private static final int FN_POW  =  26;
	private static final int FN_RAND = 	36;
	private static final int FN_ROUND= 	37;
	private static final int FN_SIN  =  27;
	private static final int FN_SQRT =  28;
	private static final int FN_SUM  =  29;
	private static final int FN_SUMIF=  44;
	private static final int FN_TAN  =  30;
	private static final int FN_TIME =  31;
	private static final int FN_TODAY=  32;
	private static final int FN_TRUNC= 	33;
	private static final int FN_VLOOKUP=38;
	private static final int FN_HLOOKUP=39;
	private static final int FN_INDEX =	40;
	private static final int FN_LOG   =	41;
	private static final int FN_LOG1P =	42;
	private static final int FN_LOG10 =	43;
	private static final int FN_YEAR =  34;

	/**
	 * One of the FN_ codes, or NO_FN for noFn; it selects the case inside the branch that
	 * paramType chooses.
	 */
	private int type;

	private String name; // function name (eg, SUM)

	/**
	 * Number of arguments. The PARAM_VALUE branches read exactly this many tokens from args, so
	 * args must hold at least that many; the other branches read fixed positions instead.
	 */
	private int params; // number of parameters the function accepts

	/**
	 * One of the PARAM_ constants. It decides which branch of callFunction, callStringFunction or
	 * callBooleanFunction handles the call, and a kind that a given method does not handle ends in
	 * a CalculateException.
	 */
	private int paramType;

	/**
	 * One of the RETURN_ constants, naming the kind of token a call yields, for example
	 * RETURN_STRING for TODAY and RETURN_BOOLEAN for ISNUMBER.
	 */
	private int returnType;

	/**
	 * Android string resource id of the function's help text, for example R.string.functionSumInfo
	 * for SUM.
	 */
	private int infoResource;

	/**
	 * Private, so the static descriptors declared at the end of the class are the only instances;
	 * every field is set once here and has no setter.
	 */
	private Function(String name, int type, int params, int paramType,
			int returnType, int infoResource) {
		super();
		this.name = name;
		this.type = type;
		this.params = params;
		this.paramType = paramType;
		this.returnType = returnType;
		this.infoResource = infoResource;
	}

	public int getInfoResource() {
		return infoResource;
	}

	public String getName() {
		return name;
	}

	public int getParams() {
		return params;
	}

	public int getParamType() {
		return paramType;
	}

	public int getReturnType() {
		return returnType;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + " type:" + type + " params:" + params + " paramType:"
				+ paramType + " returnType:" + returnType;
	}

	/**
	 * Exact: BigDecimal.abs keeps the scale, so ABS(-2.50) gives 2.50.
	 */
	private static Token abs(BigDecimal params[]) throws CalculateException {
		return new Token(params[0].abs(), Token.TYPE_VALUE);
	}

	/**
	 * Goes through double, so the result is the exact binary value of Math.acos, with far more
	 * decimal digits than double precision supports. Outside -1..1 Math.acos returns NaN, new
	 * BigDecimal rejects NaN with NumberFormatException, and callFunction turns that into a "NaN"
	 * token.
	 */
	private static Token acos(BigDecimal params[]) throws CalculateException {
		return new Token(new BigDecimal(Math.acos(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Same double round trip as acos; ASIN(2) yields "NaN" through the same exception path.
	 */
	private static Token asin(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.asin(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Same double round trip; every finite input gives a result between -pi/2 and pi/2, in
	 * radians.
	 */
	private static Token atan(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.atan(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Averages the numeric cells of the rectangle whose two corner references are left in stRange.
	 * Each cell is calculated, and only cells whose token is a value and whose display value is
	 * not empty add to the sum and the count, so blank cells do not pull the average down.
	 */
	private static Token avg(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		BigDecimal ret = new BigDecimal(0, MathContext.UNLIMITED);
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		// Number of contributing cells; it becomes the divisor below.
		int count = 0;
		// Corners may come in either order; after these swaps B3:A1 walks the same cells as A1:B3.
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				// Calculating first refreshes the cell, so getBigDecimalDisplayValue below reads
				// its current result.
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					if (!data.getCell(r, c).getDisplayValue().equals("")) {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						ret = ret.add(val);
						count++;
					}
				}
			}
		}
		try {
			debug_log(
					"sum is: " + ret + " / " + count);
			// The second argument is a scale, so the quotient keeps 16 decimal places (the
			// DECIMAL64 precision) rounded half-even: cells holding 1 and 2 give 3 / 2 =
			// 1.5000000000000000.
			ret = ret.divide(new BigDecimal(count, MathContext.UNLIMITED),
					 MathContext.DECIMAL64.getPrecision(),
					 MathContext.DECIMAL64.getRoundingMode());
		} catch (ArithmeticException e) {
			// With no contributing cells count is 0, the division throws ArithmeticException, and
			// AVG yields the text "NaN" as a value token.
			debug_log("Exception: " + e.getMessage());
			e.printStackTrace(System.err);
			return new Token("NaN", Token.TYPE_VALUE);
		}

		return new Token(ret, Token.TYPE_VALUE);
	}

	/**
	 * Evaluates ISNUMBER and ISSTRING on their single argument. A reference argument is replaced
	 * by the referenced cell's display value after calculating it, and if getCell returns null the
	 * reference text itself is tested. A descriptor not of PARAM_STRING kind, or of that kind but
	 * neither of these codes, ends in a CalculateException. Example: ISNUMBER on a cell showing
	 * "4.5" gives true, on one showing "" gives false.
	 */
	public static Token callBooleanFunction(Context context, Function function,
			ArrayList<Token> args, Data data) throws CalculateException {
		debug_log("calling boolean function "
				+ function);
		if (function.getParamType() != PARAM_STRING) {
			throw new CalculateException(context, R.string.unknownBooleanFunction, function.getName());
		}
		Token t = args.get(0);
		String val = t.getValue(context);
		// resolve a cell reference to its displayed value
		if (t.getType() == Token.TYPE_REFERENCE) {
			try {
				Cell c = data.getCell(context, val);
				if (c != null) {
					c.calculate(context);
					val = c.getDisplayValue();
				}
			} catch (CellReferenceException e) {
				throw new CalculateException(e.getMessage(), e);
			}
		}
		Token nret;
		switch (function.getType()) {
		case FN_ISNUMBER:
			nret = new Token(isnumber(val), Token.TYPE_BOOLEAN);
			break;
		case FN_ISSTRING:
			nret = new Token(isstring(val), Token.TYPE_BOOLEAN);
			break;
		default:
			throw new CalculateException(context, R.string.unknownEmptyBooleanFunction, function.getName());
		}
		return nret;
	}

	/**
	 * Evaluates functions that yield numbers. Dispatch is by paramType: no-argument functions,
	 * single values converted to BigDecimal, one range, IF, the three-argument lookups and SUMIF.
	 * A kind or code not matched below reaches the final throw.
	 */
	public static Token callFunction(Context context, Function function,
			ArrayList<Token> args, Data data) throws CalculateException {
		debug_log("calling function " + function);
		if (function.getParamType() == PARAM_EMPTY) {
			Token t;
			switch (function.getType()) {
			case FN_PI:
				t = pi();
				break;
			case FN_RAND:
				t = rand();
				break;
			default:
				throw new CalculateException(context, R.string.unknownEmptyNumberFunction, function.getName());
			}
			return t;
		} else if (function.getParamType() == PARAM_VALUE) {
			int numParams = function.getParams();
			// One slot per declared argument; params[i] is built from args.get(i).
			BigDecimal[] params = new BigDecimal[numParams];
			for (int i = 0; i < numParams; i++) {
				Token t = args.get(i);
				BigDecimal num = BigDecimal.ZERO;
				// A parameter is read as a literal number first. If that fails, its text is
				// treated as a cell reference. A referenced cell whose result is not a value leaves
				// the parameter at zero instead of raising an error.
				try {
					num = t.getBigDecimalValue(context);
				} catch (NumberFormatException e) {
					try {
						Token t2 = data.getCell(context, t.getValue(context))
								.calculate(context);
						if (t2.getType() == Token.TYPE_VALUE) {
							num = data.getCell(context, t.getValue(context))
									.getBigDecimalDisplayValue(context);
						}
					} catch (CellReferenceException e1) {
						throw new CalculateException(e1.getMessage(), e1);
					}
				}
				params[i] = num;
			}
			Token t;
			// A result that is NaN or infinite, such as SQRT of a negative number, or a division
			// by zero gives NaN, as a division by zero in a formula does.
			try {
			switch (function.getType()) {
			case FN_ABS:
				t = abs(params);
				break;
			case FN_ACOS:
				t = acos(params);
				break;
			case FN_ASIN:
				t = asin(params);
				break;
			case FN_ATAN:
				t = atan(params);
				break;
			case FN_COS:
				t = cos(params);
				break;
			case FN_FACT:
				t = factorial(params);
				break;
			case FN_MOD:
				t = mod(params);
				break;
			case FN_POW:
				t = pow(params);
				break;
			case FN_SIN:
				t = sin(params);
				break;
			case FN_SQRT:
				t = sqrt(params);
				break;
			case FN_TAN:
				t = tan(params);
				break;
			case FN_TRUNC:
				t = trunc(params);
				break;
			case FN_ROUND:
				t = round(params);
				break;
			case FN_LOG:
				t = log(params);
				break;
			case FN_LOG1P:
				t = log1p(params);
				break;
			case FN_LOG10:
				t = log10(params);
				break;
			default:
				throw new CalculateException(context, R.string.unknownSingleValueNumberFunction, function.getName());
			}
			} catch (NumberFormatException | ArithmeticException e) {
				t = new Token("NaN", Token.TYPE_VALUE);
			}
			return t;
		} else if (function.getParamType() == PARAM_RANGE) {
			// The range argument arrives as text such as "A1:C4". StringTokenizer drops empty
			// pieces, so "A1::C4" still yields two tokens, while "A1" alone yields one and is
			// rejected.
			String range = args.get(0).getValue(context);
			StringTokenizer stRange = new StringTokenizer(range, ":");
			if (stRange.countTokens() != 2) {
				throw new CalculateException(context, R.string.invalidRange, 1);
			}
			Token t;
			switch (function.getType()) {
			case FN_AVG:
				t = avg(context, stRange, data);
				break;
			case FN_COUNT:
				t = count(context, stRange, data);
				break;
			case FN_COUNTA:
				t = counta(context, stRange, data);
				break;
			case FN_COUNTNEG:
				t = countneg(context, stRange, data);
				break;
			case FN_COUNTPOS:
				t = countpos(context, stRange, data);
				break;
			case FN_MAX:
				t = max(context, stRange, data);
				break;
			case FN_MIN:
				t = min(context, stRange, data);
				break;
			case FN_SUM:
				t = sum(context, stRange, data);
				break;
			default:
				throw new CalculateException(context, R.string.unknownReferenceNumberFunction, function.getName());
			}
			return t;
		} else if (function.getParamType() == PARAM_IF) {
			// Only IF is handled here; any other PARAM_IF code falls through to the final throw.
			if (function.getType() == FN_IF) {
				return fn_if(context, args, data);
			}
		} else if (function.getParamType() == PARAM_LOOKUP) {
			switch (function.getType()) {
			case FN_VLOOKUP:
				return vlookup(context, args, data);
			case FN_HLOOKUP:
				return hlookup(context, args, data);
			case FN_INDEX:
				return index(context, args, data);
			default:
				throw new CalculateException(context, R.string.unknownLookupFunction, function.getName());
			}
		} else if (function.getParamType() == PARAM_SUMIF) {
			// SUMIF is the only code of this kind; an unknown code reuses the lookup message.
			switch (function.getType()) {
			case FN_SUMIF:
				return sumif(context, args, data);
			default:
				throw new CalculateException(context, R.string.unknownLookupFunction, function.getName());
			}			
		}
		// Reached for a paramType this method does not handle, such as PARAM_STRING, or for
		// PARAM_IF with a code other than IF.
		throw new CalculateException(context, R.string.unknownNumberFunction, function.getName());
	}

	/**
	 * Evaluates functions that yield text. TODAY and NOW take no arguments, TRUNC takes two
	 * values, and the date functions take one string or reference. The PARAM_VALUE branch converts
	 * arguments by the same literal-then-reference rule as callFunction, leaving a referenced cell
	 * whose result is not a value at zero.
	 */
	public static Token callStringFunction(Context context, Function function,
			ArrayList<Token> args, Data data) throws CalculateException {
		debug_log("calling string function " + function);
		if (function.getParamType() == PARAM_EMPTY) {
			Token t;
			switch (function.getType()) {
			case FN_TODAY:
				t = today(context);
				break;
			case FN_NOW:
				t = now(context);
				break;
			default:
				throw new CalculateException(context, R.string.unknownEmptyStringFunction, function.getName());
			}
			return t;
		} else if (function.getParamType() == PARAM_VALUE) {
			int numParams = function.getParams();
			BigDecimal[] params = new BigDecimal[numParams];
			for (int i = 0; i < numParams; i++) {
				Token t = args.get(i);
				BigDecimal num = BigDecimal.ZERO;
				try {
					num = t.getBigDecimalValue(context);
				} catch (NumberFormatException e) {
					try {
						Token t2 = data.getCell(context, t.getValue(context))
								.calculate(context);
						if (t2.getType() == Token.TYPE_VALUE) {
							num = data.getCell(context, t.getValue(context))
									.getBigDecimalDisplayValue(context);
						}
					} catch (CellReferenceException e1) {
						throw new CalculateException(e1.getMessage(), e1);
					}
				}
				params[i] = num;
			}
			Token t;
			switch (function.getType()) {
			case FN_TRUNC:
				t = trunc(params);
				break;
			default:
				throw new CalculateException(context, R.string.unknownValueStringFunction, function.getName());
			}
			return t;
		} else if (function.getParamType() == PARAM_STRING) {
			// Only the first argument is read.
			Token t = args.get(0);
			String val = t.getValue(context);
			// resolve a cell reference to its displayed value
			if (t.getType() == Token.TYPE_REFERENCE) {
				try {
					Cell c = data.getCell(context, val);
					// A null cell leaves the reference text itself as the string handed to the
					// date function.
					if (c != null) {
						data.getCell(context, val).calculate(context);
						val = data.getCell(context, val).getDisplayValue();
					}
				} catch (CellReferenceException e) {
					throw new CalculateException(e.getMessage(), e);
				}
			}
			Token nret;
			switch (function.getType()) {
			case FN_DATE:
				nret = date(context, val);
				break;
			case FN_DAY:
				nret = day(context, val);
				break;
			case FN_DOW:
				nret = dow(context, val);
				break;
			case FN_MONTH:
				nret = month(context, val);
				break;
			case FN_TIME:
				nret = time(context, val);
				break;
			case FN_YEAR:
				nret = year(context, val);
				break;
			default:
				throw new CalculateException(context, R.string.unknownValueStringFunction, function.getName());
			}
			return nret;
		}
		throw new CalculateException(context, R.string.unknownStringFunction, function.getName());
	}

	/**
	 * Argument in radians; the result goes through double as in acos.
	 */
	public static Token cos(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.cos(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Counts cells holding a number. Cells equal to Cell.defaultCell are skipped. A formula cell,
	 * whose raw value starts with "=", is calculated and counted when the string built from its
	 * token parses as a BigDecimal. Any other cell is counted when its raw value parses. Example:
	 * raw values "12", "-3.5", "1e3" and "abc" count 3.
	 */
	private static Token count(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		int count = 0;
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Cell cell = data.getCell(r, c);
				if (cell.equals(Cell.defaultCell)) {
					// don't care, skip
				} else if (cell.getValue().startsWith("=")) {
					// The formula is evaluated here only for the numeric check; literal cells
					// below are judged on their raw text without being calculated.
					if (isnumber("" + cell.calculate(context))) {
						count++;
					}
				} else {
					if (isnumber(cell.getValue())) {
						count++;
					}
				}
			}
		}
		return new Token(count, Token.TYPE_VALUE);
	}

	/**
	 * Counts every cell in the rectangle that does not equal Cell.defaultCell, whatever it holds,
	 * without calculating anything.
	 */
	private static Token counta(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		int count = 0;
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Cell cell = data.getCell(r, c);
				if (cell.equals(Cell.defaultCell)) continue;
				count++;
			}
		}
		return new Token(count, Token.TYPE_VALUE);
	}

	/**
	 * Counts cells whose calculated token is a value and whose display value is strictly below
	 * zero. Zero is not counted, and a display value that does not parse is skipped by the empty
	 * catch.
	 */
	private static Token countneg(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		int count = 0;
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Cell cell = data.getCell(r, c);
				if (cell.equals(Cell.defaultCell)) continue;
				// ensures its display value is up to date
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					try {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						if (val.compareTo(BigDecimal.ZERO) < 0) {
							count++;
						}
					} catch (NumberFormatException e) {

					}
				}
			}
		}
		return new Token(count, Token.TYPE_VALUE);
	}

	/**
	 * Mirror of countneg: counts display values strictly above zero, so 0 and non-numeric cells
	 * add nothing.
	 */
	private static Token countpos(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		int count = 0;
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Cell cell = data.getCell(r, c);
				if (cell.equals(Cell.defaultCell)) continue;
				// ensures its display value is up to date
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					try {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						if (val.compareTo(BigDecimal.ZERO) > 0) {
							count++;
						}
					} catch (NumberFormatException e) {

					}
				}
			}
		}
		return new Token(count, Token.TYPE_VALUE);
	}

	/**
	 * Parses the text with parseDate in the default zone and formats the date back in the device's
	 * short date format, so text written in the medium or long style comes back in the short
	 * style. Unparsable text yields Data.dateError as a string token.
	 */
	public static Token date(Context context, String date) {
		Token nret;
		Date d = parseDate(context, date);
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			// The date part, in the device's short date format, as TODAY gives it.
			nret = new Token(android.text.format.DateFormat.getDateFormat(context).format(d), Token.TYPE_STRING);
		}
		return nret;
	}

	/**
	 * Day of the month, 1 to 31, of the parsed date in a default GregorianCalendar; unparsable
	 * text yields Data.dateError.
	 */
	private static Token day(Context context, String date) {
		Token nret;
		Date d = parseDate(context, date);
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			nret = new Token(gc.get(Calendar.DAY_OF_MONTH),
					Token.TYPE_VALUE);
		}
		return nret;
	}

	/**
	 * Writes under SpreadSheet.app_tag only when debug is set.
	 */
	private static void debug_log(String message) {
		if (debug) {
			Log.d(SpreadSheet.app_tag, message);
		}
	}

	/**
	 * Same as the one-argument form, with the exception's stack trace attached.
	 */
	private static void debug_log(String message, Exception e) {
		if (debug) {
			Log.d(SpreadSheet.app_tag, message, e);
		}
	}
	
	/**
	 * Names the weekday of the parsed date, using localized string resources for the seven day
	 * names.
	 */
	private static Token dow(Context context, String date) {
		debug_log("dow(" + date + ")");
		String[] dow = { 
				context.getString(R.string.Sunday),
				context.getString(R.string.Monday),
				context.getString(R.string.Tuesday),
				context.getString(R.string.Wednesday),
				context.getString(R.string.Thursday),
				context.getString(R.string.Friday),
				context.getString(R.string.Saturday) };
		Token nret;
		Date d = parseDate(context, date);
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
			// indexes the array above: a Wednesday gives 4, index 3, the Wednesday string.
			nret = new Token(dow[gc.get(Calendar.DAY_OF_WEEK) - 1],
					Token.TYPE_STRING);
		}
		return nret;
	}

	private static Token factorial(BigDecimal params[]) {
		BigDecimal d = params[0];
		// Only whole numbers of 0 or more are accepted. FACT(0) is 1 because the loop never runs,
		// FACT(5) is 120, and any other input gives 0. The product is exact, so FACT(13) does not
		// overflow.
		if (d.compareTo(new BigDecimal(d.intValue())) == 0
				&& d.compareTo(BigDecimal.ZERO) >= 0) {
			// intValue is exact here, because the check above confirmed that d equals its own int
			// value.
			int start = d.intValue();
			BigDecimal ret = BigDecimal.ONE;
			for (int i = start; i > 0; i--) {
				ret = ret.multiply(BigDecimal.valueOf(i));
			}
			return new Token(ret, Token.TYPE_VALUE);
		} else {
			return new Token(0, Token.TYPE_VALUE);
		}
	}

	private static Token fn_if(Context context, ArrayList<Token> args, Data data)
			throws CalculateException {
		Token a = args.get(0);
		// The first argument must already be a boolean token. Both branches arrive as evaluated
		// tokens, and the chosen one is returned unchanged.
		if (a.getType() != Token.TYPE_BOOLEAN) {
			throw new CalculateException(context, R.string.firstParameterMustBeBoolean);
		}
		return (a.getBooleanValue() ? args.get(1) : args.get(2));
	}

	/**
	 * Looks a name up in functions by exact, case-sensitive equality and returns the first match.
	 * noFn is not in the array, so an empty name throws ParserException, as any unknown name does.
	 */
	public static Function getFunction(Context context, String fn) throws ParserException {
		for (Function f : functions) {
			if (f.name.equals(fn))
				return f;
		}
		throw new ParserException(context, R.string.unknownFunction, fn);
	}

	/**
	 * Finds the lookup token's text in the top row of a range and returns the cell a given number
	 * of rows below it, keeping that cell's display type.
	 */
	private static Token hlookup(Context context, ArrayList<Token> args, Data data)
			throws CalculateException {
		int t;
		int q;
		int r1, r2, c1, c2, row;
		Token lookup = args.get(0);
		Token origRange = args.get(1);
		Token resRow = args.get(2);

		// The key must be a value or a string, the second argument a range, and the third a value.
		if ((lookup.getType() != Token.TYPE_VALUE)
				&& (lookup.getType() != Token.TYPE_STRING))
			throw new CalculateException(context, R.string.lookupFirstParamNotValueOrString);
		if (origRange.getType() != Token.TYPE_RANGE)
			throw new CalculateException(context, R.string.lookupSecondParamNotRange);
		if (resRow.getType() != Token.TYPE_VALUE)
			throw new CalculateException(context, R.string.lookupThirdParamNotNumber);

		StringTokenizer st = new StringTokenizer(origRange.getValue(context), ":");

		String rc1 = st.nextToken();
		String rc2 = st.nextToken();
		try {
			r1 = data.decodeRow(context, rc1);
			r2 = data.decodeRow(context, rc2);
			c1 = data.decodeCol(context, rc1);
			c2 = data.decodeCol(context, rc2);
			// The row argument must be plain integer text for Integer.parseInt, and a
			// NumberFormatException from it is not caught here. The argument is 1-based, so
			// subtracting 1 makes it an offset from the top row.
			row = Integer.parseInt(resRow.getValue(context)) - 1;

			if (r2 < r1) {
				t = r2;
				r2 = r1;
				r1 = t;
			}
			if (c2 < c1) {
				t = c2;
				c2 = c1;
				c1 = t;
			}

			// The offset may not pass the bottom of the range: in A1:C3 the offset can be at most
			// 2, so row 3 is the deepest allowed.
			if ((r2 - r1) < row)
				throw new CalculateException(context, R.string.lookupNotEnoughRowsInRange);
			// The range needs at least two rows, one for keys and one for results.
			if ((r2 - r1) < 1)
				throw new CalculateException(context, R.string.lookupNotEnoughRowsInRange);
			// Offset 0 would return the key row itself, so a row argument of 1 or less is refused.
			if (row <= 0)
				throw new CalculateException(context, R.string.lookupRowShouldBeGreaterThanZero);

			// Scans the top row left to right; the first cell whose display value equals the key
			// text exactly, case included, wins.
			for (q = c1; q <= c2; q++) {
				String dval = data.getDisplayValue(r1, q);
				if (dval.equals(lookup.getValue(context))) {
					// in order to preserve the original value, if its a float or integer, instead of just
					// returning the string value, we return the correct token
					return new Token(data.getDisplayValue(r1 + row, q), data.getDisplayValueType(r1+row, q));
				}
			}
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		// No match yields Data.generalError as a string token.
		return new Token(Data.generalError, Token.TYPE_STRING);
	}

	/**
	 * Returns the cell at a 1-based row and column inside a range, with its display value and
	 * display type.
	 */
	public static Token index(Context context, ArrayList<Token> args, Data data)
			throws CalculateException {
		int r1, r2, c1, c2, row, col;
		Token tRange = args.get(0);
		Token tRow = args.get(1);
		Token tCol = args.get(2);

		if (tRange.getType() != Token.TYPE_RANGE)
			throw new CalculateException(context, R.string.lookupFirstParamNotRange);
		if (tRow.getType() != Token.TYPE_VALUE)
			throw new CalculateException(context, R.string.lookupSecondParamNotNumber);
		if (tCol.getType() != Token.TYPE_VALUE)
			throw new CalculateException(context, R.string.lookupThirdParamNotNumber);

		StringTokenizer st = new StringTokenizer(tRange.getValue(context), ":");

		String rc1 = st.nextToken();
		String rc2 = st.nextToken();

		try {
			r1 = data.decodeRow(context, rc1);
			r2 = data.decodeRow(context, rc2);
			c1 = data.decodeCol(context, rc1);
			c2 = data.decodeCol(context, rc2);
			row = Integer.parseInt(tRow.getValue(context));
			col = Integer.parseInt(tCol.getValue(context));
			// Becomes 0-based offsets from the top-left corner after normalizing: INDEX(B2:D4, 2,
			// 3) gives offsets 1 and 2, so cell D3.
			row--;
			col--;

			int t;
			if (r2 < r1) {
				t = r2;
				r2 = r1;
				r1 = t;
			}
			if (c2 < c1) {
				t = c2;
				c2 = c1;
				c1 = t;
			}

			// An offset past the last row or the last column of the range is refused.
			if ((r2 - r1) < row)
				throw new CalculateException(context, R.string.lookupNotEnoughRowsInRange);
			if ((c2 - c1) < col)
				throw new CalculateException(context, R.string.lookupNotEnoughColumnsInRange);

			return new Token(data.getDisplayValue(r1 + row, c1 + col),
					data.getDisplayValueType(r1 + row, c1 + col));
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
	}

	/**
	 * Numeric test shared with COUNT: true when the whole text parses as a BigDecimal. "12",
	 * "-0.5" and "1e3" pass; null, "", " 12" with a leading space, and "1,5" fail.
	 */
	public static boolean isnumber(String ref) {
		debug_log("isnumber(" + ref + ")");
		if (ref == null || "".equals(ref)) return false;
		try {
			new BigDecimal(ref);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Exact complement of isnumber, so null or empty text counts as a string.
	 */
	private static boolean isstring(String ref) {
		return !isnumber(ref);
	}

	/**
	 * Natural logarithm via double. LOG(0) is negative infinity and a negative input is NaN; new
	 * BigDecimal rejects both, so callFunction returns "NaN".
	 */
	private static Token log(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.log(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);

	}

	/**
	 * Base-10 logarithm via double; LOG10(1000) gives 3.
	 */
	private static Token log10(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.log10(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * ln(1 + x) via Math.log1p, accurate for x near zero; LOG1P(-1) is negative infinity and so
	 * becomes "NaN" in callFunction.
	 */
	private static Token log1p(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.log1p(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Largest display value among cells whose calculated token is a value; display values that do
	 * not parse are skipped. Example: cells holding -3 and -7 give -3.
	 */
	private static Token max(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		BigDecimal ret = BigDecimal.ZERO;
		boolean isRetSet = false;
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					try {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						// The first number found seeds the result, so negative-only ranges still
						// work. If the range has no value cell, the result is 0.
						if (!isRetSet) {
							ret = val;
							isRetSet = true;

						} else {

							if (val.compareTo(ret) > 0) {
								ret = val;
							}
						}
					} catch (NumberFormatException e) {

					}
				}
			}
		}
		return new Token(ret, Token.TYPE_VALUE);
	}

	/**
	 * Mirror of max: cells holding -3 and -7 give -7.
	 */
	private static Token min(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		BigDecimal ret = BigDecimal.ZERO;
		boolean isRetSet = false;
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					try {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						// The first number found seeds the result. If the range has no value
						// cell, the result is 0.
						if (!isRetSet) {
							ret = val;
							isRetSet = true;
						} else {
							if (val.compareTo(ret) < 0) {
								ret = val;
							}
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		return new Token(ret, Token.TYPE_VALUE);
	}

	/**
	 * Integer minimum, used by trunc to cap the number of kept fraction digits.
	 */
	private static int min(int a, int b) {
		return (a < b ? a : b);
	}

	/**
	 * BigDecimal remainder, whose sign follows the dividend: MOD(7, 3) is 1, MOD(-7, 3) is -1 and
	 * MOD(7, -3) is 1. A zero divisor throws ArithmeticException, which callFunction turns into
	 * "NaN".
	 */
	private static Token mod(BigDecimal params[]) {
		return new Token(params[0].remainder(params[1], MathContext.UNLIMITED),
				Token.TYPE_VALUE);
	}

	/**
	 * Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
	 */
	private static Token month(Context context, String date) {
		Token nret;
		Date d = parseDate(context, date);
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			nret = new Token(gc.get(Calendar.MONTH) + 1,
					Token.TYPE_VALUE);
		}
		return nret;
	}

	/**
	 * The current time of day as text in the device's time format; the date is not included.
	 */
	private static Token now(Context context) {
		DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
		return new Token(df.format(new Date()), Token.TYPE_STRING);
	}

	/**
	 * Parses in the device's default time zone.
	 */
	public static Date parseDate(Context context, String date) {
		return parseDate(context, date, TimeZone.getDefault());
	}

	/**
	 * The zone is looked up by id, and TimeZone.getTimeZone falls back to GMT for an id it does
	 * not know.
	 */
	public static Date parseDate(Context context, String date, String timezone) {
		return parseDate(context, date,
				TimeZone.getTimeZone(timezone));
	}

	/**
	 * Tries the device's short, then medium, then long date format and returns the first
	 * successful parse, or null when all three fail or date is null. DateFormat.parse needs only a
	 * leading match, so text after a readable date is ignored. The given zone decides which
	 * instant the parsed calendar date maps to.
	 */
	public static Date parseDate(Context context, String date, TimeZone tz) {
		Date date1 = null;
		if (date != null) {
			try {
				DateFormat df = android.text.format.DateFormat.getDateFormat(context);
				df.setTimeZone(tz);
				date1 = df.parse(date);
			} catch (ParseException e) {
				try {
					DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
					df.setTimeZone(tz);
					date1 = df.parse(date);
				} catch (ParseException e1) {
					try {
						DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
						df.setTimeZone(tz);
						date1 = df.parse(date);
					} catch (ParseException e2) {
					}
				}

			}
		}
		return date1;
	}

	/**
	 * Exact binary value of Math.PI, so its trailing digits go beyond the accuracy of the double.
	 */
	public static Token pi() {
		return new Token(new BigDecimal(Math.PI, MathContext.UNLIMITED),
				Token.TYPE_VALUE);
	}

	public static Token pow(BigDecimal params[]) {
		int exponent;
		BigDecimal a = params[0];
		BigDecimal e = params[1];

		// An exponent that is not a whole number, or that lies outside int range, goes through
		// doubles. Whole exponents use exact BigDecimal.pow, so POW(2, 10) is exactly 1024. A
		// negative one divides 1 by the power, to 128 decimals as division does.
		if (e.compareTo(new BigDecimal(e.intValue())) != 0) {
			return new Token(new BigDecimal(Math.pow(a.doubleValue(),
					e.doubleValue()), MathContext.UNLIMITED), Token.TYPE_VALUE);
		} else {
			// Example: POW(2, -2) computes 2^2 = 4, then 1 / 4 = 0.25 carried to 128 decimal
			// places. POW(0, -1) divides by zero, which callFunction reports as "NaN".
			exponent = params[1].intValue();
			if (exponent < 0)
				return new Token(BigDecimal.ONE.divide(params[0].pow(-exponent), 128, RoundingMode.HALF_UP), Token.TYPE_VALUE);
			return new Token(params[0].pow(exponent, MathContext.UNLIMITED),
					Token.TYPE_VALUE);
		}
	}

	/**
	 * A value from Math.random, at least 0 and below 1, kept as the exact binary value of the
	 * double.
	 */
	public static Token rand() {
		return new Token(new BigDecimal(Math.random(), MathContext.UNLIMITED),
				Token.TYPE_VALUE);
	}

	/**
	 * Builds a DecimalFormat pattern: "#", then, for a positive digit count, "." and that many
	 * "#". Count 2 gives "#.##", so 3.14159 becomes "3.14" and 2.50 becomes "2.5", since optional
	 * digits drop trailing zeros. A count of 0 or less gives "#", a whole number. DecimalFormat
	 * rounds half-even, so ROUND(2.5, 0) is "2", and it uses the default locale's decimal
	 * separator. The result is text placed in a value token.
	 */
	private static Token round(BigDecimal[] params) {
		StringBuilder sb = new StringBuilder();
		sb.append("#");
		int count = params[1].intValue();
		if (count > 0) {
			sb.append(".");
			for (int i = 0; i < count; i++) {
				sb.append("#");
			}
		}
		DecimalFormat rounded = new DecimalFormat(sb.toString());
		return new Token(rounded.format(params[0]), Token.TYPE_VALUE);
	}

	/**
	 * Argument in radians, via double.
	 */
	private static Token sin(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.sin(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Square root via double; a negative input gives NaN, which new BigDecimal rejects, so
	 * callFunction returns "NaN".
	 */
	public static Token sqrt(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.sqrt(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Adds the display values of every cell whose calculated token is a value, with no rounding.
	 * callFunction calls it with a tokenizer holding exactly two corner references.
	 */
	public static Token sum(Context context, StringTokenizer stRange, Data data) throws CalculateException {
		BigDecimal ret = new BigDecimal(0, MathContext.UNLIMITED);
		String start = stRange.nextToken();
		String end = stRange.nextToken();

		int startr, startc, endr, endc;
		try {
			startr = data.decodeRow(context, start);
			startc = data.decodeCol(context, start);
			endr = data.decodeRow(context, end);
			endc = data.decodeCol(context, end);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		if (startr > endr) {
			int temp = endr;
			endr = startr;
			startr = temp;
		}
		if (startc > endc) {
			int temp = endc;
			endc = startc;
			startc = temp;
		}

		debug_log("sum([" + startr + ", " + endr
				+ "], [" + startc + ", " + endc + "])");
		debug_log("  " + ret);
		for (int r = startr; r <= endr; r++) {
			for (int c = startc; c <= endc; c++) {
				Token t = data.getCell(r, c).calculate(context);
				if (t.getType() == Token.TYPE_VALUE) {
					try {
						BigDecimal val = data.getCell(r, c)
								.getBigDecimalDisplayValue(context);
						// MathContext.UNLIMITED keeps every digit: 0.1 + 0.2 is exactly 0.3.
						ret = ret.add(val, MathContext.UNLIMITED);
						debug_log("  adding " + ret);

					} catch (ArithmeticException e) {
					}
				}
			}
		}
		return new Token(ret, Token.TYPE_VALUE);
	}

	/**
	 * Walks the first range and, wherever a cell's calculated text equals the criterion ignoring
	 * case, adds the value of the cell at the same offset in the third-argument range. Example:
	 * A1:A3 holding x, y, X, criterion "x", and B1:B3 holding 1, 2, 3 give 1 + 3 = 4.
	 */
	private static Token sumif(Context context, ArrayList<Token> args, Data data) throws CalculateException {
		BigDecimal ret = new BigDecimal(0, MathContext.UNLIMITED);
		String range1 = args.get(0).getValue(context);
		String comparitor = args.get(1).getValue(context);
		String range2 = args.get(2).getValue(context);
		
		// Each range must contain a colon; the second argument is compared as plain text.
		if (!range1.contains(":")) throw new CalculateException(context, R.string.rangeExpectedForParameter1);
		if (!range2.contains(":")) throw new CalculateException(context, R.string.rangeExpectedForParameter3);
		
		StringTokenizer st = new StringTokenizer(range1, ":");
		String start1 = st.nextToken();
		String end1 = st.nextToken();
		StringTokenizer st1 = new StringTokenizer(range2, ":");
		String start2 = st1.nextToken();
		String end2 = st1.nextToken();

		int startr1, startc1, endr1, endc1;
		int startr2, startc2, endr2, endc2;
		
		try {
			startr1 = data.decodeRow(context, start1);
			startc1 = data.decodeCol(context, start1);
			endr1 = data.decodeRow(context, end1);
			endc1 = data.decodeCol(context, end1);
			startr2 = data.decodeRow(context, start2);
			startc2 = data.decodeCol(context, start2);
			endr2 = data.decodeRow(context, end2);
			endc2 = data.decodeCol(context, end2);
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		if (startr1 > endr1) {
			int temp = endr1;
			endr1 = startr1;
			startr1 = temp;
		}
		if (startc1 > endc1) {
			int temp = endc1;
			endc1 = startc1;
			startc1 = temp;
		}
		// ensure the order of row / column 2
		if (startr2 > endr2) {
			int temp = endr2;
			endr2 = startr2;
			startr2 = temp;
		}
		if (startc2 > endc2) {
			int temp = endc2;
			endc2 = startc2;
			startc2 = temp;
		}

		debug_log("sumif({[" + startr1 + ", " + startc1 + "], [" + endr1 + ", " + endc1 + "]},"
				+ " \"" + comparitor + "\","
				+ " {[" + startr2 + ", " + startc2 + "], [" + endr2 + ", " + endc2 + "]})");

		// Shapes are compared after both ranges are normalized, so A3:A1 pairs with B1:B3, but a
		// 3-by-1 range cannot pair with a 1-by-3 range.
		if ((endr1 - startr1) != (endr2 - startr2)
				|| (endc2 - startc2) != (endc1 - startc1)) {
			throw new CalculateException(context, R.string.rangesMustBeTheSameSize);
		}

		// Both loops run over offsets, so each position in the first range lines up with the same
		// position in the second.
		int rdiff = endr1 - startr1;
		int cdiff = endc1 - startc1;

		for (int r = 0; r <= rdiff; r++) {
			for (int c = 0; c <= cdiff; c++) {
				Token valstr = data.getCell(startr1 + r, startc1 + c).calculate(context);
				debug_log("  Comparing " + valstr + " to " + comparitor);
				// check equality, and add to sum
				if (valstr.getValue(context).equalsIgnoreCase(comparitor)) {
					// Only the cells at matching positions in the sum range are calculated.
					Token t = data.getCell(startr2 + r, startc2 + c).calculate(context);
					// Only a paired cell whose calculated token is a value is added. Other paired
					// cells are skipped silently.
					if (t.getType() == Token.TYPE_VALUE) {
						try {
							BigDecimal val = t.getBigDecimalValue(context);
							debug_log("  adding " + val);
							ret = ret.add(val);
						} catch (ArithmeticException e) {
						}
					}
				}
			}
		}
		return new Token(ret, Token.TYPE_VALUE);
	}

	/**
	 * Argument in radians, via double; the double nearest pi/2 gives a very large finite result
	 * rather than infinity.
	 */
	private static Token tan(BigDecimal params[]) {
		return new Token(new BigDecimal(Math.tan(params[0].doubleValue()),
				MathContext.UNLIMITED), Token.TYPE_VALUE);
	}

	/**
	 * Parses date-and-time text and returns only its time of day, formatted in the device's time
	 * format.
	 */
	private static Token time(Context context, String date) {
		Token nret;
		// full, long, medium, short
		Date d = null;
		// Only the time of day is kept. The text must still carry a date part that one of the
		// date-time styles accepts.
		// The loop sets d only when a parse succeeds, so a failed style pair never clears an
		// earlier match. Styles run from 3 (SHORT) down to 0 (FULL) for both the date part and
		// the time part, using the JVM default locale rather than the context's formats.
		for (int i = DateFormat.SHORT; i >= DateFormat.FULL; i--) {
			for (int j = DateFormat.SHORT; j >= DateFormat.FULL; j--) {
				try {
					DateFormat df = DateFormat.getDateTimeInstance(i, j);
					d = df.parse(date);
				} catch (ParseException e) {
					continue;
				}
				// The break leaves only the inner loop; the outer loop moves on to the next date
				// style, and a later successful parse replaces d, so the kept match is the last
				// one found.
				break;
			}
		}
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
			nret = new Token(df.format(d), Token.TYPE_STRING);
		}
		return nret;
	}

	/**
	 * The current date as text in the device's short date format, not as a number.
	 */
	private static Token today(Context context) {
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		return new Token(df.format(new Date()), Token.TYPE_STRING);
	}

	/**
	 * Works on the decimal text of the number and keeps at most numdigits fraction digits, without
	 * rounding. TRUNC(3.14159, 2) gives "3.14", TRUNC(-2.789, 1) gives "-2.7", and TRUNC(5, 2)
	 * gives "5" because there is no fraction part. A negative digit count makes substring throw,
	 * which returns Data.generalError.
	 */
	private static Token trunc(BigDecimal params[]) {
		String s = "" + params[0];
		// intValue drops any fraction of the digit count, so 2.9 means 2.
		int numdigits = params[1].intValue();
		StringTokenizer st = new StringTokenizer(s, ".");
		String num1 = st.nextToken();
		try {
			if (st.hasMoreTokens()) {
				String num2 = st.nextToken();
				num1 += ("." + num2.substring(0, min(numdigits, num2.length())));
			}
		} catch (Exception e) {
			return new Token(Data.generalError, Token.TYPE_VALUE);
		}
		return new Token(num1, Token.TYPE_VALUE);
	}

	/**
	 * Column counterpart of hlookup: finds the key in the first column of a range and returns the
	 * cell a given number of columns to its right, keeping that cell's display type.
	 */
	private static Token vlookup(Context context, ArrayList<Token> args, Data data)
			throws CalculateException {
		int t;
		int q;
		int r1, r2, c1, c2, col;
		Token lookup = args.get(0);
		Token origRange = args.get(1);
		Token resCol = args.get(2);

		if ((lookup.getType() != Token.TYPE_VALUE)
				&& (lookup.getType() != Token.TYPE_STRING))
			throw new CalculateException(context, R.string.lookupFirstParamNotValueOrString);
		if (origRange.getType() != Token.TYPE_RANGE)
			throw new CalculateException(context, R.string.lookupSecondParamNotRange);
		if (resCol.getType() != Token.TYPE_VALUE)
			throw new CalculateException(context, R.string.lookupThirdParamNotNumber);

		StringTokenizer st = new StringTokenizer(origRange.getValue(context), ":");

		String rc1 = st.nextToken();
		String rc2 = st.nextToken();
		try {
			r1 = data.decodeRow(context, rc1);
			r2 = data.decodeRow(context, rc2);
			c1 = data.decodeCol(context, rc1);
			c2 = data.decodeCol(context, rc2);
			// The column argument is 1-based and must be plain integer text; subtracting 1 makes
			// it an offset from the first column.
			col = Integer.parseInt(resCol.getValue(context)) - 1;

			if (r2 < r1) {
				t = r2;
				r2 = r1;
				r1 = t;
			}
			if (c2 < c1) {
				t = c2;
				c2 = c1;
				c1 = t;
			}

			// The offset may not pass the last column, the range needs at least two columns, and
			// offset 0, the key column itself, is refused.
			if ((c2 - c1) < col)
				throw new CalculateException(context, R.string.lookupNotEnoughColumnsInRange);
			if ((c2 - c1) < 1)
				throw new CalculateException(context, R.string.lookupNotEnoughColumnsInRange);
			if (col <= 0)
				throw new CalculateException(context, R.string.lookupColumnShouldBeGreaterThanZero);

			// Scans the first column top to bottom; the first exact, case-sensitive match wins. In
			// A1:C5 with column 3, a key found in A4 returns C4.
			for (q = r1; q <= r2; q++) {
				String dval = data.getDisplayValue(q, c1);
				if (dval.equals(lookup.getValue(context))) {
					// in order to preserve the original value, if its a float or integer, instead of just
					// returning the string value, we return the correct token
					return new Token(data.getDisplayValue(q, c1 + col), data.getDisplayValueType(q, c1+col));
				}
			}
		} catch (CellReferenceException e) {
			throw new CalculateException(e.getMessage(), e);
		}
		// No match yields Data.generalError as a string token.
		return new Token(Data.generalError, Token.TYPE_STRING);
	}

	/**
	 * Calendar year of the parsed date in a default GregorianCalendar, as a value token;
	 * unparsable text yields Data.dateError.
	 */
	private static Token year(Context context, String date) {
		Token nret;
		Date d = parseDate(context, date);
		if (d == null) {
			nret = new Token(Data.dateError, Token.TYPE_STRING);
		} else {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(d);
			nret = new Token(gc.get(Calendar.YEAR), Token.TYPE_VALUE);
		}
		return nret;
	}

	/**
	 * Sentinel descriptor with an empty name and NO_FN; it is not listed in functions, so
	 * getFunction never returns it.
	 */
	public final static Function noFn = new Function("", NO_FN, 0, PARAM_EMPTY,
			RETURN_NUM, R.string.functionDefaultInfo);

	/**
	 * Each descriptor gives name, type code, argument count, parameter kind, result kind and help
	 * resource; the name is what getFunction matches.
	 */
	private static final Function abs = new Function("ABS", FN_ABS, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionAbsInfo);

	private static final Function acos = new Function("ACOS", FN_ACOS, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionAcosInfo);

	private static final Function asin = new Function("ASIN", FN_ASIN, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionAsinInfo);

	private static final Function atan = new Function("ATAN", FN_ATAN, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionAtanInfo);

	/**
	 * Range functions declare one argument, the range text.
	 */
	private static final Function avg = new Function("AVG", FN_AVG, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionAvgInfo);

	private static final Function cos = new Function("COS", FN_COS, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionCosInfo);

	private static final Function count = new Function("COUNT", FN_COUNT, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionCountInfo);

	private static final Function counta = new Function("COUNTA", FN_COUNTA, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionCountaInfo);

	private static final Function countneg = new Function("COUNTNEG", FN_COUNTNEG, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionCountnegInfo);

	private static final Function countpos = new Function("COUNTPOS", FN_COUNTPOS, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionCountposInfo);

	/**
	 * DATE, DAY, DOW, MONTH, TIME and YEAR are all PARAM_STRING with one argument, and their cases
	 * sit in the PARAM_STRING branch of callStringFunction.
	 */
	private static final Function date = new Function("DATE", FN_DATE, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionDateInfo);

	private static final Function day = new Function("DAY", FN_DAY, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionDayInfo);

	private static final Function dow = new Function("DOW", FN_DOW, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionDowInfo);

	private static final Function fact = new Function("FACT", FN_FACT, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionFactInfo);

	/**
	 * IF declares three arguments: the condition and the two branches.
	 */
	private static final Function fn_if = new Function("IF", FN_IF, 3,
			PARAM_IF, RETURN_NUM, R.string.functionIfInfo);

	/**
	 * Each lookup takes three arguments, checked by type in hlookup, vlookup and index.
	 */
	private static final Function hlookup = new Function("HLOOKUP", FN_HLOOKUP,
			3, PARAM_LOOKUP, RETURN_NUM, R.string.functionHlookup);

	private static final Function index = new Function("INDEX", FN_INDEX, 3,
			PARAM_LOOKUP, RETURN_NUM, R.string.functionIndex);

	/**
	 * Both boolean tests are PARAM_STRING, the only kind callBooleanFunction accepts.
	 */
	private static final Function isnumber = new Function("ISNUMBER",
			FN_ISNUMBER, 1, PARAM_STRING, RETURN_BOOLEAN, R.string.functionIsnumberInfo);

	private static final Function isstring = new Function("ISSTRING",
			FN_ISSTRING, 1, PARAM_STRING, RETURN_BOOLEAN, R.string.functionIsstringInfo);

	private static final Function log = new Function("LOG", FN_LOG, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionLog);

	private static final Function log1p = new Function("LOG1P", FN_LOG1P, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionLog1p);

	private static final Function log10 = new Function("LOG10", FN_LOG10, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionLog10);

	private static final Function max = new Function("MAX", FN_MAX, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionMaxInfo);

	private static final Function min = new Function("MIN", FN_MIN, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionMinInfo);

	/**
	 * MOD, POW, ROUND and TRUNC each declare two values, so two tokens are converted to
	 * BigDecimal.
	 */
	private static final Function mod = new Function("MOD", FN_MOD, 2,
			PARAM_VALUE, RETURN_NUM, R.string.functionModInfo);

	private static final Function month = new Function("MONTH", FN_MONTH, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionMonthInfo);

	/**
	 * NOW and TODAY take no arguments and yield text; PI and RAND take none and yield numbers.
	 */
	private static final Function now = new Function("NOW", FN_NOW, 0,
			PARAM_EMPTY, RETURN_STRING, R.string.functionNowInfo);

	private static final Function rand = new Function("RAND", FN_RAND, 0,
			PARAM_EMPTY, RETURN_NUM, R.string.functionRandInfo);

	private static final Function round = new Function("ROUND", FN_ROUND, 2,
			PARAM_VALUE, RETURN_NUM, R.string.functionRoundInfo);

	private static final Function pi = new Function("PI", FN_PI, 0, PARAM_EMPTY,
			RETURN_NUM, R.string.functionPiInfo);

	private static final Function pow = new Function("POW", FN_POW, 2,
			PARAM_VALUE, RETURN_NUM, R.string.functionPowInfo);

	private static final Function sin = new Function("SIN", FN_SIN, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionSinInfo);

	private static final Function sqrt = new Function("SQRT", FN_SQRT, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionSqrtInfo);

	private static final Function sum = new Function("SUM", FN_SUM, 1,
			PARAM_RANGE, RETURN_NUM, R.string.functionSumInfo);

	/**
	 * SUMIF is the only PARAM_SUMIF descriptor.
	 */
	private static final Function sumif = new Function("SUMIF", FN_SUMIF, 3,
			PARAM_SUMIF, RETURN_NUM, R.string.functionSumIf);

	private static final Function tan = new Function("TAN", FN_TAN, 1,
			PARAM_VALUE, RETURN_NUM, R.string.functionTanInfo);

	private static final Function time = new Function("TIME", FN_TIME, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionTimeInfo);

	private static final Function today = new Function("TODAY", FN_TODAY, 0,
			PARAM_EMPTY, RETURN_STRING, R.string.functionTodayInfo);

	/**
	 * TRUNC has cases in the PARAM_VALUE branches of both callFunction and callStringFunction, and
	 * both call trunc.
	 */
	private static final Function trunc = new Function("TRUNC", FN_TRUNC, 2,
			PARAM_VALUE, RETURN_NUM, R.string.functionTruncInfo);

	private static final Function vlookup = new Function("VLOOKUP", FN_VLOOKUP,
			3, PARAM_LOOKUP, RETURN_NUM, R.string.functionVlookup);

	/**
	 * Static fields initialize in textual order, and Java rejects a forward reference by simple
	 * name in a static initializer, so every descriptor listed in functions has to be declared
	 * above the array.
	 */
	private static final Function year = new Function("YEAR", FN_YEAR, 1,
			PARAM_STRING, RETURN_STRING, R.string.functionYearInfo);

	// excel type functions
	public static final Function functions[] = {
			sum, abs, acos, asin, atan, avg,
			cos, count, counta, countneg, countpos, date,
			day, dow, fact, fn_if, hlookup, index,
			isnumber, isstring, log, log1p, log10, max,
			min, mod, month, now,
			pi, pow, rand, round, sin, sqrt,
			sumif, tan, time, today, trunc, vlookup,
			year,
	};

}

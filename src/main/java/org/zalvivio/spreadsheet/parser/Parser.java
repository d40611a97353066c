/*
 * Turns the formula text of one spreadsheet cell into tokens and works out its value. The
 * constructor runs the static parse scanner on the cell's raw value once, keeps the infix token
 * list, hands the reference and range texts to the cell, and registers itself as the cell's
 * parser. Each calculate() call reorders the kept tokens into postfix with shuntingYard and
 * evaluates them on a stack. References are resolved through Data and the referenced cells, and
 * function calls go through Function. The result is written back as the cell's display value,
 * which is also the value later calls return.
 */
package org.zalvivio.spreadsheet.parser;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.data.Cell;
import org.zalvivio.spreadsheet.data.CellReferenceException;
import org.zalvivio.spreadsheet.data.Data;

/**
 * parse returns a raw ArrayList array, so the casts to typed lists in the constructor and in
 * parse(Context, Cell, Data) are unchecked; the annotation silences those warnings for the whole
 * class.
 */
@SuppressWarnings("unchecked")
public class Parser {
    /**
     * The scanner states of parse(). The tokens it produces carry Token's TYPE_ constants.
     */
    private static final int START = 0;
    /**
     * Each state says what the characters gathered so far form: NUMBER is digits and dots, STRING
     * is letters, REFERENCE is letters followed by digits such as A1, and RANGE is a completed
     * A1:B2. The DOLLAR states and the range states are the steps through absolute references such
     * as $A$1 and ranges such as A1:$B$2.
     */
    private static final int NUMBER = 1;
    private static final int STRING = 2;
    private static final int RANGE = 3;
    private static final int PLUS = 4;
    private static final int MINUS = 5;
    private static final int MULTIPLY = 6;
    private static final int DIVIDE = 7;
    private static final int OPENBRACKET = 8;
    private static final int CLOSEBRACKET = 9;
    private static final int REFERENCE = 10;
    private static final int COMMA = 11;
    private static final int COLON = 12;
    /**
     * In OPENQUOTEDSTRING every character up to the next double quote is taken as literal text.
     * QUOTEDSTRING is the state right after that closing quote, while the collected text still
     * waits to be emitted.
     */
    private static final int OPENQUOTEDSTRING = 13;
    private static final int QUOTEDSTRING = 14;
    private static final int DOLLAR = 15;
    private static final int DOLLARLETTER = 16;
    private static final int DOLLARNUMBER = 17;
    private static final int DOLLARLETTERRANGE = 18;
    private static final int DOLLARNUMBERRANGE = 19;
    private static final int NODOLLARRANGE = 20;
    private static final int PERCENT = 21;
    /**
     * Comparator states grow one character at a time. '<' gives LESSTHAN, a following '=' turns it
     * into LESSTHANEQUALS and a following '>' into NOTEQUALS, so the collected operator text is
     * "<=", "<>" and so on.
     */
    private static final int LESSTHAN = 22;
    private static final int LESSTHANEQUALS = 23;
    private static final int EQUALS = 24;
    private static final int GREATERTHANEQUALS = 25;
    private static final int GREATERTHAN = 26;
    private static final int NOTEQUALS = 27;
    /**
     * POWER is reached either by '^' or by a second '*' right after a first one, so "**" is
     * scanned as the same operator as '^'.
     */
    private static final int POWER = 28;
    
    private static final int EOL = 99;

    /**
     * Marks the start and end of literal text in a formula; the quote characters themselves are
     * never stored in the token text.
     */
    public static final char QUOTE = '"';

    /**
     * When parse meets this character, it checks whether the whole Data.refError text starts there
     * and rejects the formula if it does. Any other occurrence is skipped without changing the
     * scanner state.
     */
    public static final char HASH = Data.refError.charAt(0);

    /**
     * Because this is true, log(String, boolean) passes every message to Log.d, including the
     * per-character trace of parse and the token dumps of calculate.
     */
    private static final boolean debug = true;

    /**
     * The cell whose raw value is the formula. calculate() reads its display value to decide
     * whether to evaluate, and writes the result back into it.
     */
    private Cell cell;
    /**
     * The sheet's cell store: used to look up referenced cells and handed to every function call
     * so functions can read ranges.
     */
    private Data data;

    /**
     * Text of every REFERENCE and RANGE token in formula order, with '$' signs kept; a reference
     * written twice appears twice.
     */
    private ArrayList<String> cellReferences = null;
    /**
     * Infix tokens from parse. Every calculate() run passes them through shuntingYard again, which
     * strips '$' from reference and range tokens in place. This is harmless on later runs because
     * the stripped text has no '$' left.
     */
    private ArrayList<Token> tokens = null;

    /**
     *  Initializes the object
     * @param cell A cell
     * @param data Values
     */
    public Parser(Context context, Cell cell, Data data) throws ParserException, CellReferenceException {
        this.cell = cell;
        this.data = data;
        // parse returns a two-element array: index 0 holds the token list and index 1 holds the
        // reference texts.
        ArrayList<?>[] parsed = parse(context, cell.getValue());
        tokens = (ArrayList<Token>) parsed[0];
        cellReferences = (ArrayList<String>) parsed[1];
        cell.setCellReferences(context, cellReferences, data);
        cell.setParser(this);
    }

    /**
     * Gives how many stack entries a postfix token consumes. Each of the eleven operator and
     * comparator texts takes two, a function token takes its Function's getParams() count, and any
     * other token is an error. calculate() uses this count both to check the stack depth and, for
     * functions, to pop exactly that many arguments.
     */
    private int argCount(Context context, Token t) throws CalculateException {
        int ret = 2;
        String op = t.getValue(context);
        if("*".equals(op) || "/".equals(op) || "+".equals(op) || "-".equals(op) || "^".equals(op) ||
                "<".equals(op) || "<=".equals(op) || "=".equals(op) || ">=".equals(op) || ">".equals(op) || "<>".equals(op)) {
            // if it is an operand then it requires 2 arguments
        ret = 2;
        } else {
            switch(t.getType()) {
                case Token.TYPE_FUNCTION:
                    ret = t.getFunction().getParams();
                    break;
                default:
                    throw new CalculateException("ReversePolishParser: Unknown operator/function");
            }
        }
        return ret;
    }

    /**
     * Returns the result of the expression
     *
     * @return the calculated token
     */
    public Token calculate(Context context) throws CalculateException {
        try {
            // Holds the arithmetic result of the current operator. Each arithmetic branch
            // reassigns it, and a division or power that throws sets it to null so that NaN is
            // pushed instead.
            BigDecimal ret = new BigDecimal(0, MathContext.UNLIMITED);
            Token sc = null;
    
            // Evaluation runs only while the display value equals the Data.calculating marker. Any
            // other display value counts as an already computed result and is returned without
            // touching the tokens, so a caller must set the marker before asking for a
            // recomputation.
            if(!Data.calculating.equals(cell.getDisplayValue())) {
                String value = null;
                try {
                    // A formula cell keeps its last result in the display value; a plain cell
                    // keeps it in the raw value. Either one becomes a number token if it parses.
                    // Otherwise it comes back as a string token.
                    if(cell.getValue().startsWith("=")) {
                          value = cell.getDisplayValue();
                    } else {
                        value = cell.getValue();
                    }
                    BigDecimal number = new BigDecimal(value, MathContext.UNLIMITED);
                    sc = new Token(number, Token.TYPE_VALUE);
                } catch(NumberFormatException nfe) {
                    sc = new Token(value, Token.TYPE_STRING);
                }
            } else {
                // Operand stack for the postfix pass: each operator, comparator or function pops
                // its operands from the end and pushes one result token.
                ArrayList<Token> stack = new ArrayList<Token>();
                ArrayList<Token> output = null;
                try {
                    // The reordering puts operands before their operator. For "=1+2*3" the tokens
                    // 1 + 2 * 3 come out as 1 2 3 * +, so the multiplication runs first.
                    output = shuntingYard(context, tokens);
                } catch(ShuntingYardException sye) {
                    throw new CalculateException(sye.getMessage(), sye);
                }
    
                Iterator<Token> i = output.iterator();
                
                // for debug purpose only
                displayTokens(output);
    
                while(i.hasNext()) {
                    Token t = i.next();
                    log("  Token: " + t);
                    switch(t.getType()) {
                        // Plain operands go straight onto the stack. A range stays a single token
                        // until a function consumes it as an argument.
                        case Token.TYPE_RANGE:
                        case Token.TYPE_VALUE:
                        case Token.TYPE_STRING:
                        case Token.TYPE_BOOLEAN:
                            stack.add(t);
                            break;
                        case Token.TYPE_PERCENT:
                            // The percent token keeps its '%' sign from the scanner, so the sign
                            // is removed before the text is read as a number.
                            BigDecimal pd = new BigDecimal(t.getValue(context).replace("%", ""), MathContext.UNLIMITED);
                            // Dividing by 100 is always exact, so 50% is 0.5.
                            pd = pd.divide(new BigDecimal(100));
                            stack.add(new Token(pd, Token.TYPE_VALUE));
                            break;
                        case Token.TYPE_REFERENCE:
                            try {
                                // A reference is resolved by asking the referenced cell to
                                // calculate itself, so evaluation recurses through chains of
                                // referenced cells. A failed lookup becomes a CalculateException
                                // with the same message.
                                Cell c = data.getCell(context, t.getValue(context));
                                stack.add(c.calculate(context));
                            } catch(CellReferenceException cre) {
                                throw new CalculateException(cre.getMessage());
                            }
                            break;
                        case Token.TYPE_OPERATOR:
                        case Token.TYPE_FUNCTION:
                        case Token.TYPE_COMPARATOR:
                            // An operator or comparator needs two stack entries and a function its
                            // declared parameter count; a shorter stack means the formula lacks
                            // values.
                            int nargs = argCount(context, t);
                            if(stack.size() < nargs) {
                                throw new CalculateException("ReversePolishParser: (Error) The user has not input sufficient values in the expression.");
                            } else {
                                if(t.getType() == Token.TYPE_FUNCTION) {
                                    // pull out the correct number of arguments
                                    // and send them to the function
                                    ArrayList<Token> args = new ArrayList<Token>();
                                    while(nargs>0) {
                                        // Popping from the end while inserting at the front keeps
                                        // the arguments in written order. For F(1,2,3) the stack
                                        // ends 1,2,3, and args becomes [1,2,3].
                                        Token arg = stack.remove(stack.size()-1);
                                        args.add(0, arg);
                                        nargs--;
                                    }
                                    // The function's return type picks the call.
                                    switch(t.getFunction().getReturnType()) {
                                        case Function.RETURN_NUM:
                                            stack.add(Function.callFunction(context, t.getFunction(), args, data));
                                            break;
                                        case Function.RETURN_STRING:
                                            stack.add(Function.callStringFunction(context, t.getFunction(), args, data));
                                            break;
                                        case Function.RETURN_BOOLEAN:
                                            stack.add(Function.callBooleanFunction(context, t.getFunction(), args, data));
                                            break;
                                        default:
                                            throw new CalculateException("Unknown return type: " + t.getFunction().getReturnType());
                                    }
                                } else if(t.getType() == Token.TYPE_OPERATOR) {
                                    log("Have an operator");
                                    // The right operand is on top, so tb is popped first and ta is
                                    // the left operand: for 5-3, ta is 5 and tb is 3.
                                    Token tb = stack.remove(stack.size()-1);
                                    Token ta = stack.remove(stack.size()-1);
    
                                    // An empty string operand counts as zero, so arithmetic treats
                                    // it like 0: "" + 2 takes the numeric path and gives 2.
                                    if(ta.getType() == Token.TYPE_STRING && "".equals(ta.getValue(context))) {
                                        ta = new Token(0, Token.TYPE_VALUE);
                                    }
    
                                    if(tb.getType() == Token.TYPE_STRING && "".equals(tb.getValue(context))) {
                                        tb = new Token(0, Token.TYPE_VALUE);
                                    }
    
                                    // An operand that is still a reference token is resolved
                                    // through calculate(context, ref) before its type decides
                                    // between arithmetic and the text and date path.
                                    if(ta.getType() == Token.TYPE_REFERENCE) {
                                        ta = calculate(context, ta.getValue(context));
                                    }
    
                                    if(tb.getType() == Token.TYPE_REFERENCE) {
                                        tb = calculate(context, tb.getValue(context));
                                    }
    
                                    // Only two numeric operands take the arithmetic path; the
                                    // operator text picks which of the blocks below assigns ret.
                                    if(ta.getType() == Token.TYPE_VALUE && tb.getType() == Token.TYPE_VALUE) {
                                        log("have 2 values!");
                                        BigDecimal a1 = ta.getBigDecimalValue(context);
                                        BigDecimal b1 = tb.getBigDecimalValue(context);
                                        if ("+".equals(t.getValue(context))) {
                                            ret = a1.add(b1);
                                        }
                                        if ("-".equals(t.getValue(context))) {
                                            ret = a1.subtract(b1);
                                        }
                                        if ("/".equals(t.getValue(context))) {
                                            try {
                                                log("a1=" + a1 + " / b1=" + b1);
                                                // The quotient keeps 128 digits after the decimal
                                                // point, rounding half up, so 1/3 gives 0.333...
                                                // with 128 threes. A zero divisor throws
                                                // ArithmeticException, which leaves ret null.
                                                ret = a1.divide(b1, 128, RoundingMode.HALF_UP);
                                                log("ret=" + ret);
                                            } catch (java.lang.ArithmeticException ae) {
                                                ret = null;
                                            }
                                        }
                                        if ("*".equals(t.getValue(context))) {
                                            ret = a1.multiply(b1);
                                        }
    
                                        if ("^".equals(t.getValue(context))) {
                                            // intValue() drops any fraction, so 2^2.9 is computed
                                            // as 2^2 = 4. A negative exponent divides 1 by the
                                            // power, as "/" does; 0 to a negative one gives "NaN".
                                            int n = b1.intValue();
                                            try {
                                                ret = n < 0 ? BigDecimal.ONE.divide(a1.pow(-n), 128, RoundingMode.HALF_UP) : a1.pow(n);
                                            } catch (java.lang.ArithmeticException ae) {
                                                ret = null;
                                            }
                                        }
    
                                        // A null ret marks a failed division or power. The NaN
                                        // pushed for it is typed as a value, but a later
                                        // comparison builds a BigDecimal from that text, which
                                        // throws NumberFormatException.
                                        if (ret == null) {
                                            stack.add(new Token("NaN", Token.TYPE_VALUE));
                                        } else {
                                            stack.add(new Token(ret, Token.TYPE_VALUE));
                                        }
                                    } else {
                                        // At least one operand is not a number. Only '-' and '+'
                                        // are defined here, working on dates and text, and
                                        // whatever val ends up holding is pushed as a string
                                        // token.
                                        String sa;
                                        String sb;
                                        String val;
                                        if ("-".equals(t.getValue(context))) {
                                            // if the second value is a date: return number of days between a and b
                                            // else return a date
    
                                            if ((tb.getType() == Token.TYPE_VALUE || tb.getType() == Token.TYPE_STRING) && ta.getType() == Token.TYPE_STRING) {
                                                // Date subtraction needs the left operand as text;
                                                // the right operand may be text or a number.
                                                sa = ta.getValue(context);
                                                sb = tb.getValue(context);
                                                // Both sides are parsed with the UTC time zone. A
                                                // right side that is not a date leaves db null,
                                                // which selects the day-offset branch below instead
                                                // of a difference.
                                                Date da = Function.parseDate(context, sa,
                                                        TimeZone.getTimeZone("UTC"));
                                                Date db = Function.parseDate(context, sb,
                                                        TimeZone.getTimeZone("UTC"));
                                                if (da == null) {
                                                    throw new CalculateException("Cannot use the operator  -  on these value types");
                                                }
    
                                                if (db != null) {
                                                    // Dividing the millisecond difference by 86400000,
                                                    // the milliseconds in a day, truncates toward zero.
                                                    // Two dates three days apart give 3, or -3 the other
                                                    // way round.
                                                    long diff = (da.getTime() - db.getTime()) / 86400000L;
                                                    val = "" + diff;
                                                } else {
                                                    try {
                                                        GregorianCalendar gc = new GregorianCalendar();
                                                        gc.setTime(da);
                                                        // Subtracting n days is done by adding -n.
                                                        // intValue() drops any fraction, so 2.7 takes away 2
                                                        // days. The shifted date is formatted in the
                                                        // context's date format, and a NumberFormatException
                                                        // from reading the right side as a number is
                                                        // reported as the operator not applying.
                                                        gc.add(Calendar.DATE, 0 - tb.getBigDecimalValue(context).intValue());
                                                        DateFormat format =
                                                                android.text.format.DateFormat.getDateFormat(context);
                                                        val = format.format(gc.getTime());
                                                    } catch (NumberFormatException nfe) {
                                                        throw new CalculateException("Cannot use the operator  -  on these value types");
                                                    }
                                                }
                                            } else {
                                                throw new CalculateException("Cannot use the operator  -  on these value types");
                                            }
                                        } else if ("+".equals(t.getValue(context))) {
                                            // a date string plus a number gives a later date,
                                            // other strings are concatenated
                                            if (ta.getType() == Token.TYPE_STRING) {
                                                sa = ta.getValue(context);
                                                // The left text is tried as a date in UTC. If it is
                                                // not a date, the two texts are simply joined, so
                                                // "A" + "B" gives "AB".
                                                Date d = Function.parseDate(context, sa, "UTC");
                                                if (d == null) {
                                                    val = ta.getValue(context) + tb.getValue(context);
                                                } else {
                                                    try {
                                                        GregorianCalendar gc = new GregorianCalendar();
                                                        gc.setTime(d);
    
                                                        // The right operand's whole part is added as days.
                                                        // If it cannot be read as a number, the texts are
                                                        // joined instead of raising an error.
                                                        gc.add(Calendar.DATE, tb.getBigDecimalValue(context).intValue());
                                                        DateFormat format =
                                                                android.text.format.DateFormat.getDateFormat(context);
                                                        val = format.format(gc.getTime());
                                                    } catch (NumberFormatException nfe) {
                                                        val = ta.getValue(context) + tb.getValue(context);
                                                    }
                                                }
                                            } else if (tb.getType() == Token.TYPE_STRING) {
                                                sb = tb.getValue(context);
                                                // With only the right operand as text, the date is
                                                // parsed by the overload without a time zone
                                                // argument. The left operand's whole part gives the
                                                // days to add, so 3 + a date gives the date three
                                                // days later.
                                                Date d = Function.parseDate(context, sb);
                                                if (d == null) {
                                                    val = ta.getValue(context) + tb.getValue(context);
                                                } else {
                                                    try {
                                                        GregorianCalendar gc = new GregorianCalendar();
                                                        gc.setTime(d);
    
                                                        gc.add(Calendar.DATE, ta.getBigDecimalValue(context).intValue());
                                                        DateFormat format =
                                                                android.text.format.DateFormat.getDateFormat(context);
                                                        val = format.format(gc.getTime());
                                                    } catch (NumberFormatException nfe) {
                                                        val = ta.getValue(context) + tb.getValue(context);
                                                    }
                                                }
                                            } else {
                                                // Neither side is text, for example a boolean plus a
                                                // number, so the result is the string NaN.
                                                val = "NaN";
                                            }
                                        } else {
                                            // '*', '/' and '^' have no meaning for text, dates or
                                            // booleans, so they fail here.
                                            throw new CalculateException("Cannot use the operator  " + t.getValue(context) + "  on these value types");
                                        }
                                        stack.add(new Token(val, Token.TYPE_STRING));
                                    }
                                } else if(t.getType() == Token.TYPE_COMPARATOR) {
                                    // Derive the < = > functions here
                                    Token tb = stack.remove(stack.size()-1);
                                    Token ta = stack.remove(stack.size()-1);
    
                                    log("Comparator:  " + ta + " " + t + " " + tb);
    
                                    int typea = ta.getType();
                                    int typeb = tb.getType();
                                    String comparator = t.getValue(context);
    
                                    // Both sides must have the same token type, so the number 1
                                    // and the text "1" cannot be compared.
                                    if(typea != typeb) {
                                        throw new CalculateException(context, R.string.cannotCompareDifferentTypes);
                                    }
    
                                    if(typea == Token.TYPE_VALUE) {
                                        // Numbers are compared with BigDecimal.compareTo, which
                                        // ignores scale, so 1.0 = 1 is true. compareTo returns
                                        // only -1, 0 or 1, and the tests below rely on that.
                                        BigDecimal a = new BigDecimal(ta.getValue(context), MathContext.UNLIMITED);
                                        BigDecimal b = new BigDecimal(tb.getValue(context), MathContext.UNLIMITED);
                                        if("<".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) == -1, Token.TYPE_BOOLEAN));
                                        } else if("<=".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) != 1, Token.TYPE_BOOLEAN));
                                        } else if("=".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) == 0, Token.TYPE_BOOLEAN));
                                        } else if(">=".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) != -1, Token.TYPE_BOOLEAN));
                                        } else if(">".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) == 1, Token.TYPE_BOOLEAN));
                                        } else if("<>".equals(comparator)) {
                                            stack.add(new Token(a.compareTo(b) != 0, Token.TYPE_BOOLEAN));
                                        } else {
                                            throw new CalculateException(context, R.string.unknownComparator);
                                        }
                                    } else if(typea == Token.TYPE_BOOLEAN) {
                                        // Booleans are compared through their texts and allow only
                                        // the equality tests.
                                        if("=".equals(comparator)) {
                                            stack.add(new Token(ta.getValue(context).equals(tb.getValue(context)), Token.TYPE_BOOLEAN));
                                        } else if("<>".equals(comparator)) {
                                            stack.add(new Token(!ta.getValue(context).equals(tb.getValue(context)), Token.TYPE_BOOLEAN));
                                        } else {
                                            throw new CalculateException(context, R.string.cannotUseThisComparatorOnBooleans);
                                        }
                                    } else if(typea == Token.TYPE_STRING) {
                                        // Text is compared with equals, which is case-sensitive,
                                        // so "a" = "A" is false; the ordering comparators are
                                        // rejected for text.
                                        if("=".equals(comparator)) {
                                            stack.add(new Token(ta.getValue(context).equals(tb.getValue(context)), Token.TYPE_BOOLEAN));
                                        } else if("<>".equals(comparator)) {
                                            stack.add(new Token(!ta.getValue(context).equals(tb.getValue(context)), Token.TYPE_BOOLEAN));
                                        } else {
                                            throw new CalculateException(context, R.string.cannotUseThisComparatorOnStrings);
                                        }
                                    } else {
                                        // Any other shared type, such as two ranges, has no
                                        // comparison.
                                        throw new CalculateException(context, R.string.cannotCompareTheseTypes);
                                    }
                                }
                            }
                            break;
                    }
                }
    
                // A complete formula leaves exactly one entry. Any other count, including none, is
                // reported as an error.
                if(stack.size() != 1) {
                    throw new CalculateException("ReversePolishParser: (Error) The user input has too many values.");
                } else {
                    sc = stack.remove(stack.size()-1);
                    // A reference result is first resolved to its value. The result then replaces
                    // the Data.calculating marker as the cell's display value, so later calls
                    // return it directly without evaluating again.
                    if(sc.getType() == Token.TYPE_REFERENCE) {
                        sc = calculate(context, sc.getValue(context));
                    }
    
                    cell.setDisplayValue(context, sc.getValue(context), sc.getType(), false);
                }
            }
            return sc;
        } catch(NumberFormatException nfe) {
            log("NumberFormatException: " + nfe.getMessage());
            throw new CalculateException(nfe.getMessage(), nfe);
        }
    }

    /**
     * Turns the text of a reference operand into a token. Text that parses as a number becomes a
     * value token. A reference that Data rejects is written into this cell's display value and
     * returned as a string token, and a lookup that yields no cell gives 0.
     */
    private Token calculate(Context context, String ref) throws CalculateException {
        Token ret;
        try {
            new BigDecimal(ref);
            ret = new Token(ref, Token.TYPE_VALUE);
        } catch(NumberFormatException nfe) {
            Cell c;
            try {
                c = data.getCell(context, ref);
            } catch(CellReferenceException cre) {
                cell.setDisplayValue(context, ref, Token.TYPE_STRING, false);
                return new Token(ref, Token.TYPE_STRING);
            }
    
            if(c == null) {
                log("returning a zero");
                ret = new Token(0, Token.TYPE_VALUE);
            } else if("".equals(cell.getValue()) || cell.getValue() == null) {
                log("Returning a zero");
                ret = new Token(0, Token.TYPE_VALUE);
            } else {
                if(cell.needsUpdating()) {
                    // A referenced cell whose display value still equals Data.calculating has not
                    // stored a result yet, so NaN is returned instead of evaluating it again.
                    if (!Data.calculating.equals(c.getDisplayValue())) {
                        try {
                            // A numeric display value is used directly. Otherwise the referenced
                            // cell's own parser recalculates it, and a cell without a parser gives
                            // NaN.
                            BigDecimal bd = c.getBigDecimalDisplayValue(context);
                            ret = new Token(bd, Token.TYPE_VALUE);
                        } catch (NumberFormatException nfe2) {
                            Parser p = c.getParser();
                            if (p == null) {
                                ret = new Token("NaN", Token.TYPE_VALUE);
                            } else {
                                ret = p.calculate(context);
                            }
                        }
                    } else {
                        ret = new Token("NaN", Token.TYPE_VALUE);
                    }
                } else {
                    ret = new Token(cell.getDisplayValue(), cell.getDisplayValueType());
                }
            }
        }
        return ret;
    }

    /**
     * @return my cell
     */
    public Cell getCell() {
        return cell;
    }

    /**
     * Returns the field itself rather than a copy; the texts still carry any '$' signs written in
     * the formula.
     */
    public ArrayList<String> getCellReferences() {
        return this.cellReferences;
    }

    /**
     * Every operator and comparator except '^' counts as left-associative. In shuntingYard this
     * groups 5-3-1 as (5-3)-1 = 1, while 2^3^2 groups as 2^(3^2) = 512.
     */
    private boolean leftAssociativity(Context context, Token tn) {
        String op = tn.getValue(context);
        return "*".equals(op) || "/".equals(op) || "+".equals(op) || "-".equals(op) ||
                "<".equals(op) || "<=".equals(op) || "=".equals(op) || ">=".equals(op) || ">".equals(op) || "<>".equals(op);
    }

    private void log(Context context, ArrayList<Token> a) {
        log(context, a, false);
    }

    /**
     * Builds one log line holding the list size and each token's text, in list order.
     */
    private void log(Context context, ArrayList<Token> a, boolean showAnyway) {
        Iterator<Token> i = a.iterator();
        Token t;

        StringBuilder message = new StringBuilder();
        message.append("Stack [");
        message.append(a.size());
        message.append("]: ");
        int j = 0;
        while(i.hasNext()) {
            t = i.next();
            message.append(t.getValue(context));
            if(j < a.size()) {
                message.append(", ");
                j++;
            }
        }

        log(message.toString(), showAnyway);
    }

    /**
     * Used only by shuntingYard to decide whether a waiting operator leaves the stack before a new
     * one is pushed.
     */
    private int precedance(Context context, Token tn) {
        int ret = 0;
        String op = tn.getValue(context);
        // Power binds tightest (4), then multiply and divide (3), then add and subtract (2), then
        // comparators (1). Any other value gets 0.
        if("^".equals(op)) {
            ret = 4;
        } else if("*".equals(op) || "/".equals(op)) {
            ret = 3;
        } else if("+".equals(op) || "-".equals(op)) {
            ret = 2;
        } else if("<".equals(op) || "<=".equals(op) || "=".equals(op) || ">=".equals(op) || ">".equals(op) || "<>".equals(op)) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Implementation of Dijkstra's shunting yard algorithm.
     */
    private ArrayList<Token> shuntingYard(Context context, ArrayList<Token> input)
            throws ShuntingYardException {
        // output collects the postfix result. stack holds functions, open brackets and operators
        // that are still waiting for the operand on their right.
        ArrayList<Token> output = new ArrayList<Token>();
        ArrayList<Token> stack = new ArrayList<Token>();

        Token currentToken;
        Token t;
        Iterator<Token> i = input.iterator();
        while(i.hasNext()) {
            currentToken = i.next();
            switch(currentToken.getType()) {
                case Token.TYPE_RANGE:
                case Token.TYPE_REFERENCE:
                    // Absolute markers are stripped in place, so $A$1 and A1 look up the same
                    // cell; this changes the token object in the parser's own list.
                    currentToken.setValue(currentToken.getValue(context).replaceAll("\\$", ""));
                    output.add(currentToken);
                    break;
                // A function waits on the stack until the ')' that closes its argument list moves
                // it to the output.
                case Token.TYPE_FUNCTION:
                    stack.add(currentToken);
                    break;
                // A separator moves the operators of the finished argument to the output and stops
                // at the function's open bracket, which stays on the stack. If no open bracket is
                // found, the separator is outside any bracket and fails.
                case Token.TYPE_COMMA:
                    boolean pe = false;
                    while(stack.size() > 0) {
                        t = stack.get(stack.size()-1);
                        if(t.getType() == Token.TYPE_OPENBRACKET) {
                            pe = true;
                            break;
                        } else {
                            output.add(t);
                            stack.remove(stack.size()-1);
                        }
                    }
                    if(pe == false) {
                        throw new ShuntingYardException("ReversePolishParser: separator or parentheses mismatched");
                    }
                    break;
                case Token.TYPE_COMPARATOR:
                // Waiting operators that bind at least as tightly leave the stack first, or only
                // strictly tighter ones when the new token is '^'. For 2*3+4, the arriving '+'
                // pops '*', giving 2 3 * 4 +. The loop stops at a bracket or function.
                case Token.TYPE_OPERATOR: // operator or comparator
                    while(stack.size() > 0) {
                        t = stack.get(stack.size()-1);
                        if((t.getType() == Token.TYPE_OPERATOR || t.getType() == Token.TYPE_COMPARATOR) &&
                                ((leftAssociativity(context, currentToken) && precedance(context, currentToken) <= precedance(context, t)) ||
                                (!leftAssociativity(context, currentToken) && precedance(context, currentToken) < precedance(context, t)))) {
                            output.add(t);
                            stack.remove(stack.size()-1);
                        } else {
                            break;
                        }
                    }
                    stack.add(currentToken);
                    break;
                // Operands, including percents and booleans, go straight to the output in the
                // order they appear.
                case Token.TYPE_VALUE:
                case Token.TYPE_STRING:
                case Token.TYPE_PERCENT:
                case Token.TYPE_BOOLEAN:
                    output.add(currentToken);
                    break;
                case Token.TYPE_OPENBRACKET:
                    stack.add(currentToken);
                    break;
                // Operators are moved to the output back to the matching open bracket, and the
                // bracket is discarded. If a function sits below it, the bracket was that
                // function's argument list, so the function follows its arguments: SUM ( A1:A3 )
                // becomes A1:A3 SUM.
                case Token.TYPE_CLOSEBRACKET:
                    pe = false;
                    while(stack.size() > 0) {
                        t = stack.get(stack.size()-1);
                        if(t.getType() == Token.TYPE_OPENBRACKET) {
                            pe = true;
                            break;
                        } else {
                            output.add(t);
                            stack.remove(stack.size()-1);
                        }
                    }
                    if(pe == false) {
                        throw new ShuntingYardException("ReversePolishParser: parentheses mismatched\n");
                    }
                    // The loop stopped with pe true, so the top entry is the open bracket; it is
                    // dropped without reaching the output.
                    stack.remove(stack.size()-1);
                    if(stack.size() > 0) {
                        t = stack.get(stack.size()-1);
                        if(t.getType() == Token.TYPE_FUNCTION) {
                            output.add(t);
                            stack.remove(stack.size()-1);
                        }
                    }
                    break;
                default:
                    throw new ShuntingYardException("ReversePolishParser: Unknown token: " + currentToken.getValue(context));
            }
        }

        // Operators still waiting are flushed at the end. A bracket found here has no partner.
        while(stack.size() > 0) {
            t = stack.remove(stack.size()-1);
            if(t.getType() == Token.TYPE_OPENBRACKET || t.getType() == Token.TYPE_CLOSEBRACKET) {
                throw new ShuntingYardException("ReversePolishParser: parentheses mismatched");
            } else {
                output.add(t);
            }
        }
        return output;
    }

    /**
     * Appends a token that carries no function; the four-argument form below attaches the Function
     * object that function tokens need for calculate().
     */
    public static void addToken(ArrayList<Token> tokens, String value, int type) {
        addToken(tokens, value, type, null);
    }

    public static void addToken(ArrayList<Token> tokens, String value, int type, Function f) {
        if ((value == null) && ("".equals(value))) {
            return;
        } else {
            tokens.add(new Token(value, type, f));
        }
    }

    /**
     * Logs each token's toString on one line, comma separated; it is used only for tracing.
     */
    public static void displayTokens(ArrayList<Token> tokens) {
        Iterator<Token> i = tokens.iterator();
        StringBuilder ret = new StringBuilder();
        while(i.hasNext()) {
            Token t = i.next();
            ret.append(t.toString()).append(", ");
        }
        log(ret.toString());
    }

    private static void log(String message) {
        log(message, false);
    }

    /**
     * With debug true, every message goes to Log.d under SpreadSheet.app_tag whatever showAnyway
     * says.
     */
    private static void log(String message, boolean showAnyway) {
        if(showAnyway || debug) {
            Log.d(SpreadSheet.app_tag, message);
        }
    }

    /**
     * Scans a cell's formula and registers its references with the cell without building a Parser;
     * it returns the same two lists as the String form.
     */
    public static ArrayList[] parse(final Context context, final Cell cell, Data data) throws ParserException, CellReferenceException {
        ArrayList<?>[] ret = parse(context, cell.getValue());
        cell.setCellReferences(context, (ArrayList<String>)ret[1], data);
        return ret;
    }

    /**
     * Scans formula text into infix tokens and collects the reference texts. Characters are read
     * from index 1, past the leading '='. The pending token's text sits in sb and is emitted only
     * once the next significant character shows what it was. For example "=SUM(A1:A3)*2" yields
     * SUM, (, A1:A3, ), *, 2, each token emitted when the following character arrives.
     */
    public static ArrayList[] parse(final Context context, final String formula) throws ParserException {
        final String originalFormula = formula;

        // Matching and function names use this upper-case copy, while sb_orig takes the same
        // positions from the original so text tokens keep their case. Locale.US avoids
        // locale-specific case rules such as the dotless i.
        String s = formula.toUpperCase(Locale.US);

        ArrayList<Token> tokens = new ArrayList<Token>();

        // =TRUE and =FALSE, in any letter case, become a single boolean token without running the
        // scanner.
        if("=TRUE".equals(s)) {
            tokens.add(new Token("true", Token.TYPE_BOOLEAN));
        } else if("=FALSE".equals(s)) {
            tokens.add(new Token("false", Token.TYPE_BOOLEAN));
        } else if(!s.startsWith("=")) {
            // A value without a leading '=' is not a formula, and the error points at position 0.
            throw new ParserException(context, R.string.formulaShouldStartWithEquals).setPosition(0);
        } else {
            int len = s.length();
            // Per-depth bookkeeping indexed by bracketCount, which is 1 inside the outermost '(':
            // the function whose arguments are open, the argument texts, the current argument
            // index, and whether that depth closed. The depth never exceeds the number of '('
            // characters, which is below len, so the arrays are long enough.
            Function[] function = new Function[len];
            String[][] params = new String[len][];
            int[] currParam = new int[len];
            boolean[] closeBracket = new boolean[len];
            int bracketCount = 0;

            // lastState is the state after the previous significant character. currState is
            // decided while handling the current one and copied to lastState at the end. Spaces
            // and a '#' that does not start the error marker leave both unchanged.
            int lastState = START;
            int currState = START;
            // sb holds the upper-cased text of the pending token and sb_orig the same characters
            // from the original formula; both are cleared together whenever a token is emitted.
            StringBuilder sb = new StringBuilder();
            StringBuilder sb_orig = new StringBuilder();
            int i = 1;
            while(i < s.length()) {
                try {
                    char c = s.charAt(i);
                    char c_orig = originalFormula.charAt(i);

                    log("checking character [" + c + "]");
                    // token and token_orig snapshot the pending text before this character, or
                    // stay null when nothing is pending. The cases below emit them and then start
                    // sb afresh with the current character.
                    String token = null, token_orig = null;
                    // Inside quotes every character is literal, including brackets, operators and
                    // spaces. Only the next double quote ends the text, and that quote is not
                    // stored.
                    if(currState == OPENQUOTEDSTRING) {
                        if(c == QUOTE) {
                            currState = QUOTEDSTRING; // close the quoted string
                            lastState = currState;
                        } else {
                            sb.append(c);
                            sb_orig.append(c_orig);
                        }
                    } else {
                        if(sb.length() != 0) {
                            token = sb.toString();
                            token_orig = sb_orig.toString();
                        }

                        // The CellReferenceException thrown here is caught at the end of the loop
                        // and rethrown as a ParserException that keeps its message.
                        if(c == HASH) {
                            if(i <= s.length() - Data.refError.length()) {
                                String isRefError = s.substring(i, i + Data.refError.length());
                                if(isRefError.equals(Data.refError)) {
                                    throw new CellReferenceException(context, R.string.invalidCellReference);
                                }
                            }
                        } else if((c >= 'A' && c <= 'Z')) { // potential function or cell reference
                            switch(lastState) {
                                case START:
                                    currState = STRING;
                                    break;
                                case STRING:
                                case OPENQUOTEDSTRING:
                                case DOLLARLETTER:
                                case DOLLARLETTERRANGE:
                                case NODOLLARRANGE:
                                    break;
                                case RANGE:
                                case QUOTEDSTRING:
                                    if(sb.length() == 0) {
                                        throw new ParserException(context, R.string.didNotExpectAStringHere, i).setPosition(i);
                                    }
                                    break;
                                case PLUS:
                                case MINUS:
                                case MULTIPLY:
                                case DIVIDE:
                                case POWER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    currState = STRING;
                                    break;
                                case OPENBRACKET:
                                    currState = STRING;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    break;
                                case REFERENCE:
                                    currState = STRING;
                                    break;
                                case COMMA:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMMA);
                                    currState = STRING;
                                    break;
                                case COLON:
                                    currState = NODOLLARRANGE;
                                    break;
                                case DOLLAR:
                                    currState = DOLLARLETTER;
                                    break;
                                case LESSTHAN:
                                case LESSTHANEQUALS:
                                case EQUALS:
                                case GREATERTHANEQUALS:
                                case GREATERTHAN:
                                case NOTEQUALS:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMPARATOR);
                                    currState = STRING;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectALetterHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;

                        } else if(c == QUOTE) {
                            switch(lastState) {
                                case START:
                                    currState = OPENQUOTEDSTRING;
                                    c = 0;
                                    c_orig = 0;
                                    break;
                                case STRING:
                                case QUOTEDSTRING:
                                    if(sb.length() == 0) {
                                        throw new ParserException(context, R.string.didNotExpectAQuotedStringHere, i).setPosition(i);
                                    }
                                    break;
                                case PLUS:
                                    currState = OPENQUOTEDSTRING;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    c = 0;
                                    c_orig = 0;
                                    break;
                                case OPENBRACKET:
                                    // only string parameters may be quoted here
                                    if(function[bracketCount].getParamType() != Function.PARAM_STRING
                                            && function[bracketCount].getParamType() != Function.PARAM_LOOKUP) {
                                        throw new ParserException(context, R.string.didNotExpectAQuotedStringHere, i).setPosition(i);
                                    }
                                    currState = OPENQUOTEDSTRING;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    c = 0;
                                    c_orig = 0;
                                    break;
                                case COMMA:
                                    // After a separator, a quoted argument is accepted only when
                                    // the function takes a string, a lookup, an IF or a SUMIF.
                                    if(function[bracketCount].getParamType() != Function.PARAM_STRING
                                            && function[bracketCount].getParamType() != Function.PARAM_LOOKUP
                                            && function[bracketCount].getParamType() != Function.PARAM_IF
                                            && function[bracketCount].getParamType() != Function.PARAM_SUMIF) {
                                        throw new ParserException(context, R.string.didNotExpectAQuotedStringHere, i).setPosition(i);
                                    }
                                    currState = OPENQUOTEDSTRING;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMMA);
                                    c = 0;
                                    c_orig = 0;
                                    break;
                                case LESSTHAN:
                                case LESSTHANEQUALS:
                                case EQUALS:
                                case GREATERTHANEQUALS:
                                case GREATERTHAN:
                                case NOTEQUALS:
                                    currState = OPENQUOTEDSTRING;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMPARATOR);
                                    c = 0;
                                    c_orig = 0;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAQuotedStringHere, i).setPosition(i);
                            }

                            if(c != 0) {
                                sb.append(c);
                                sb_orig.append(c_orig);
                            }

                            lastState = currState;
                        } else if((c >= '0' && c <= '9') || c == '.') {
                            switch(lastState) {
                                case START:
                                    currState = NUMBER;
                                    break;
                                case NUMBER:
                                case RANGE:
                                case OPENQUOTEDSTRING:
                                    break;
                                case STRING:
                                case REFERENCE:
                                case DOLLARLETTER:
                                case DOLLARNUMBER:
                                    currState = REFERENCE;
                                    break;
                                case PLUS:
                                case MINUS:
                                case MULTIPLY:
                                case DIVIDE:
                                case POWER:
                                    currState = NUMBER;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    break;
                                case OPENBRACKET:
                                    currState = NUMBER;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    break;
                                case COMMA:
                                    currState = NUMBER;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMMA);
                                    break;
                                // After ':' or a '$' in the second half of a range, digits
                                // complete it, as in A1:B2 or A1:$B$2.
                                case DOLLARLETTERRANGE:
                                case DOLLARNUMBERRANGE:
                                case NODOLLARRANGE:
                                    currState = RANGE;
                                    break;
                                case LESSTHAN:
                                case LESSTHANEQUALS:
                                case EQUALS:
                                case GREATERTHANEQUALS:
                                case GREATERTHAN:
                                case NOTEQUALS:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMPARATOR);
                                    currState = NUMBER;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectANumberHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '$') {
                            switch(lastState) {
                                case START:
                                    currState = DOLLAR;
                                    break;
                                case STRING:
                                case DOLLARLETTER:
                                    currState = DOLLARNUMBER;
                                    break;
                                case PLUS:
                                case MINUS:
                                case MULTIPLY:
                                case DIVIDE:
                                case POWER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    currState = DOLLAR;
                                    break;
                                case OPENBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    currState = DOLLAR;
                                    break;
                                case COMMA:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMMA);
                                    currState = DOLLAR;
                                    break;
                                case COLON:
                                    currState = DOLLARLETTERRANGE;
                                    break;
                                case DOLLARLETTERRANGE:
                                    currState = DOLLARNUMBERRANGE;
                                    break;
                                case NODOLLARRANGE:
                                    currState = DOLLARNUMBERRANGE;
                                    break;
                                case LESSTHAN:
                                case LESSTHANEQUALS:
                                case EQUALS:
                                case GREATERTHANEQUALS:
                                case GREATERTHAN:
                                case NOTEQUALS:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMPARATOR);
                                    currState = DOLLAR;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectADollarSignHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == ':') {
                            switch(lastState) {
                                case OPENQUOTEDSTRING:
                                    break;
                                case REFERENCE:
                                    currState = COLON;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.invalidRange, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '(') {
                            bracketCount++;

                            switch(lastState) {
                                case START:
                                    // this is a bracketted expression
                                    currState = OPENBRACKET;
                                    break;
                                // A word followed by '(' is a function call, looked up by its
                                // upper-case name; a ParserException from the lookup gets this
                                // position. The depth's argument array is sized to the function's
                                // parameter count, and argument counting starts at 0.
                                case REFERENCE:
                                case STRING:
                                    // this is a function
                                    currState = OPENBRACKET;
                                    try {
                                        function[bracketCount] = Function.getFunction(context, token);
                                    } catch(ParserException nfe2) {
                                        throw nfe2.setPosition(i);
                                    }
                                    params[bracketCount] = new String[function[bracketCount].getParams()];
                                    currParam[bracketCount] = 0;
                                    closeBracket[bracketCount] = false;

                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_FUNCTION, Function.getFunction(context, token));
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                case PLUS:
                                case MINUS:
                                case MULTIPLY:
                                case DIVIDE:
                                case POWER:
                                    // A bracket after an arithmetic operator opens a plain group.
                                    // It is marked with Function.noFn so the ')' handling can tell
                                    // it from a function call, skipping argument counting and
                                    // rejecting a range inside it.
                                    function[bracketCount] = Function.noFn;

                                    currState = OPENBRACKET;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    break;
                                case OPENBRACKET:
                                    currState = OPENBRACKET;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    break;
                                case LESSTHAN:
                                case LESSTHANEQUALS:
                                case EQUALS:
                                case GREATERTHANEQUALS:
                                case GREATERTHAN:
                                case NOTEQUALS:
                                    currState = OPENBRACKET;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMPARATOR);
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAnOpenBracketHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == ')') {
                            switch(lastState) {
                                // A ')' right after another ')' falls through: the pending text is
                                // the previous ')', emitted below as a closing bracket. For
                                // F(G(1)), the inner ')' is emitted when the outer one arrives.
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                case NUMBER:
                                case REFERENCE:
                                case STRING:
                                case RANGE:
                                case QUOTEDSTRING:
                                    if(lastState == RANGE && function[bracketCount].getType() == Function.NO_FN) {
                                        throw new ParserException(context, R.string.didNotExpectARangeInTheseBrackets, i).setPosition(i);
                                    }
                                    if(function[bracketCount] != null && function[bracketCount].getType() != Function.NO_FN) {
                                        // The closing bracket ends the last argument, so currParam
                                        // must be exactly one less than the parameter count. A
                                        // two-parameter function closed after its first argument
                                        // still has currParam 0 and is rejected.
                                        if(currParam[bracketCount] != function[bracketCount].getParams() - 1) {
                                            throw new ParserException(context, R.string.didNotExpectACommaHere_num_onlyExpected_num_parameters, i, function[bracketCount].getParams()).setPosition(i);
                                        }
                                        // The final argument text is stored and then checked
                                        // against the function's parameter type, which applies to
                                        // every argument.
                                        params[bracketCount][currParam[bracketCount]] = token;

                                        // test the parameters
                                        int pt = function[bracketCount].getParamType();

                                        // A range parameter requires a range, a value a number,
                                        // reference or bracketed result, and a string text, a
                                        // reference or a bracketed result.
                                        if(pt == Function.PARAM_RANGE && lastState != RANGE) {
                                            throw new ParserException(context, R.string.expectedARange, i).setPosition(i);
                                        }
                                        if(pt == Function.PARAM_VALUE && !(lastState == NUMBER || lastState == REFERENCE || lastState == CLOSEBRACKET)) {
                                            throw new ParserException(context, R.string.expectedANumberOrCellReference, i).setPosition(i);
                                        }
                                        if(pt == Function.PARAM_STRING && !(lastState == STRING || lastState == REFERENCE || lastState == QUOTEDSTRING || lastState == CLOSEBRACKET)) {
                                            throw new ParserException(context, R.string.expectedAStringOrCellReference, i).setPosition(i);
                                        }
                                    }

                                    closeBracket[bracketCount] = true;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    // The scanner state that ends here picks the token type.
                                    // Text keeps its original case.
                                    if(lastState == RANGE) {
                                        addToken(tokens, token, Token.TYPE_RANGE);
                                    } else if(lastState == REFERENCE) {
                                        addToken(tokens, token, Token.TYPE_REFERENCE);
                                    } else if(lastState == STRING || lastState == QUOTEDSTRING) {
                                        addToken(tokens, token_orig, Token.TYPE_STRING);
                                    } else if(lastState == CLOSEBRACKET) {
                                        addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    } else {
                                        addToken(tokens, token, Token.TYPE_VALUE);
                                    }
                                    currState = CLOSEBRACKET;
                                    break;
                                // A percent can end a bracket group, but it is emitted without the
                                // argument count and type checks.
                                case PERCENT:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_PERCENT);
                                    currState = CLOSEBRACKET;
                                    break;
                                // Empty parentheses are allowed only for functions declared with
                                // no parameters; the pending "(" is emitted so shuntingYard still
                                // sees a matched pair.
                                case OPENBRACKET: // empty parentheses
                                    if(function[bracketCount].getParams()!=0) {
                                        throw new ParserException(context, R.string.didNotExpectACommaHere_num_onlyExpected_num_parameters, i, function[bracketCount].getParams()).setPosition(i);
                                    }
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    currState = CLOSEBRACKET;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectACloseBracketHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            // a bracket inside an open quoted string is plain text
                            if(lastState != OPENQUOTEDSTRING) {
                                bracketCount--;
                                // More ')' than '(' is caught at the first extra bracket, before
                                // the end-of-line checks.
                                if(bracketCount < 0) {
                                    throw new ParserException(context, R.string.tooManyCloseBrackets, i).setPosition(i);
                                }
                                lastState = currState;
                            }
                        } else if(c == '%') {
                            // '%' may only follow a number. It stays in the token text, as in 50%,
                            // and calculate() divides by 100 when evaluating.
                            switch(lastState) {
                                case NUMBER:
                                    currState = PERCENT;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.percentCanOnlyBeANumber, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '*') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = MULTIPLY;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = MULTIPLY;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = MULTIPLY;
                                    break;
                                case PERCENT:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_PERCENT);
                                    currState = MULTIPLY;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                case MULTIPLY:
                                    // ** is the power operator
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    currState = POWER;
                                    // Replacing c makes the token text "^", the same as a typed
                                    // '^', while sb_orig still receives '*'.
                                    c = '^';
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAMultiplyHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '^') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = POWER;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = POWER;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = POWER;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAMultiplyHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '/') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = DIVIDE;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = DIVIDE;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = DIVIDE;
                                    break;
                                case PERCENT:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_PERCENT);
                                    currState = DIVIDE;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectADivideHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '+') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = PLUS;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = PLUS;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = PLUS;
                                    break;
                                case QUOTEDSTRING:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token_orig, Token.TYPE_STRING);
                                    currState = PLUS;
                                    break;
                                case STRING:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token_orig, Token.TYPE_STRING);
                                    currState = PLUS;
                                    break;
                                case PERCENT:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_PERCENT);
                                    currState = PLUS;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAPlusHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '-') {
                            // currState is preset so that cases which do not set it, such as
                            // START, still leave the minus pending as an operator.
                            currState = MINUS;
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = MINUS;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = MINUS;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = MINUS;
                                    break;
                                case QUOTEDSTRING:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token_orig, Token.TYPE_STRING);
                                    currState = MINUS;
                                    break;
                                case PERCENT:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_PERCENT);
                                    currState = MINUS;
                                    break;
                                // A leading minus is read as 0 minus the rest: "=-5" scans as 0,
                                // -, 5.
                                case START:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, "0", Token.TYPE_VALUE);
                                    break;
                                // After '(' the same happens inside the group: (-2 becomes (, 0,
                                // -, 2.
                                case OPENBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPENBRACKET);
                                    addToken(tokens, "0", Token.TYPE_VALUE);
                                    break;
                                case COMMA:
                                    // A minus after a separator is also read as subtraction from
                                    // zero: ",-2" scans as ",", 0, -, 2.
                                    currState = MINUS;
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_COMMA);
                                    addToken(tokens, "0", Token.TYPE_VALUE);
                                    break;
                                case PLUS:
                                case MINUS:
                                case MULTIPLY:
                                case DIVIDE:
                                case POWER:
                                    // the minus sign starts a negative number
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_OPERATOR);
                                    // The '-' stays in sb and the following digits join it, so
                                    // 5--3 scans as 5, -, -3 and evaluates to 8.
                                    currState = NUMBER;
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAMinusHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == ',' || c == ';') {
                            currState = COMMA;
                            switch(lastState) {
                                case NUMBER:
                                case REFERENCE:
                                case STRING:
                                case QUOTEDSTRING:
                                case RANGE:
                                case CLOSEBRACKET:
                                    // Outside any bracket there is no function to receive
                                    // arguments.
                                    if(bracketCount < 1) {
                                        throw new ParserException(context, R.string.didNotExpectACommaHere_num_outsideOfBrackets, i).setPosition(i);
                                    }
                                    if(currParam[bracketCount] == function[bracketCount].getParams()) {
                                        throw new ParserException(context, R.string.didNotExpectACommaHere_num_onlyExpected_num_parameters, i, function[bracketCount].getParams()).setPosition(i);
                                    }

                                    params[bracketCount][currParam[bracketCount]] = token;

                                    // test the parameters
                                    int pt = function[bracketCount].getParamType();

                                    // A function without parameters accepts no separators.
                                    if(pt == Function.PARAM_EMPTY) {
                                        throw new ParserException(context, R.string.didNotExpectACommaHere_num_functionShouldBeEmpty, i).setPosition(i);
                                    }
                                    if(pt == Function.PARAM_RANGE && lastState != RANGE) {
                                        throw new ParserException(context, R.string.expectedARange, i).setPosition(i);
                                    }
                                    if(pt == Function.PARAM_VALUE && !(lastState == NUMBER || lastState == REFERENCE || lastState == CLOSEBRACKET)) {
                                        throw new ParserException(context, R.string.expectedANumberOrCellReference, i).setPosition(i);
                                    }
                                    if(pt == Function.PARAM_STRING && !(lastState == STRING || lastState == REFERENCE || lastState == QUOTEDSTRING || lastState == CLOSEBRACKET)) {
                                        throw new ParserException(context, R.string.expectedAStringOrCellReference, i).setPosition(i);
                                    }

                                    currParam[bracketCount]++;

                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    if(lastState == CLOSEBRACKET) {
                                        addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    } else if(lastState == RANGE) {
                                        addToken(tokens, token, Token.TYPE_RANGE);
                                    } else if(lastState == REFERENCE) {
                                        addToken(tokens, token, Token.TYPE_REFERENCE);
                                    } else if(lastState == STRING || lastState == QUOTEDSTRING) {
                                        addToken(tokens, token_orig, Token.TYPE_STRING);
                                    } else {
                                        addToken(tokens, token, Token.TYPE_VALUE);
                                    }
                                    break;
                                case OPENQUOTEDSTRING:
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectACommaHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == ' ') { // white space
                            if(lastState == OPENQUOTEDSTRING) {
                                sb.append(c);
                                sb_orig.append(c_orig);
                            }
                        } else if(c == '=') {
                            // '=' after an operand is equality, and after '<' or '>' it completes
                            // <= or >=. Like every comparator, its text is emitted only when the
                            // next operand starts.
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = EQUALS;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = EQUALS;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = EQUALS;
                                    break;
                                case QUOTEDSTRING:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token_orig, Token.TYPE_STRING);
                                    currState = EQUALS;
                                    break;
                                case STRING:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token_orig, Token.TYPE_STRING);
                                    currState = EQUALS;
                                    break;
                                case LESSTHAN:
                                    currState = LESSTHANEQUALS;
                                    break;
                                case GREATERTHAN:
                                    currState = GREATERTHANEQUALS;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAnEqualsHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '<') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = LESSTHAN;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = LESSTHAN;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = LESSTHAN;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectALessThanHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else if(c == '>') {
                            switch(lastState) {
                                case NUMBER:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_VALUE);
                                    currState = GREATERTHAN;
                                    break;
                                case CLOSEBRACKET:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                                    currState = GREATERTHAN;
                                    break;
                                case REFERENCE:
                                    sb.setLength(0);
                                    sb_orig.setLength(0);
                                    addToken(tokens, token, Token.TYPE_REFERENCE);
                                    currState = GREATERTHAN;
                                    break;
                                // '<' followed directly by '>' forms the not-equals comparator <>.
                                case LESSTHAN:
                                    currState = NOTEQUALS;
                                    break;
                                default:
                                    throw new ParserException(context, R.string.didNotExpectAGreaterThanHere, i).setPosition(i);
                            }

                            sb.append(c);
                            sb_orig.append(c_orig);
                            lastState = currState;
                        } else {
                            if(lastState == OPENQUOTEDSTRING) {
                                sb.append(c);
                                sb_orig.append(c_orig);
                            } else {
                                throw new ParserException(context, R.string.unknownCharacter, i).setPosition(i);
                            }
                        }
                    }

                    i++;
                } catch(Exception e) {
                    log("Exception: " + e.getMessage());
                    StackTraceElement[] est = e.getStackTrace();
                    for(StackTraceElement ste : est) {
                        log(ste.toString());
                    }
                    throw new ParserException(e.getMessage(), e).setPosition(i);
                }
            }

            // After the last character the pending token is still unemitted; the final state
            // decides its type or whether the formula ended too early.
            String token = sb.toString();
            String token_orig = sb_orig.toString();
            log("  EOL : lastState is " + lastState);
            switch(lastState) {
                case PERCENT:
                    sb.setLength(0);
                    sb_orig.setLength(0);
                    addToken(tokens, token, Token.TYPE_PERCENT);
                    break;
                case NUMBER:
                    addToken(tokens, token, Token.TYPE_VALUE);
                    break;
                case REFERENCE:
                    addToken(tokens, token, Token.TYPE_REFERENCE);
                    break;
                // A final ')' is emitted here only after checking that every bracket was closed.
                case CLOSEBRACKET:
                    if(bracketCount > 0) {
                        throw new ParserException(context, R.string.Missing_num_closingBrackets, bracketCount).setPosition(s.length());
                    } else if(bracketCount < 0) {
                        throw new ParserException(context, R.string.tooManyCloseBrackets);
                    } else {
                        addToken(tokens, token, Token.TYPE_CLOSEBRACKET);
                    }
                    break;
                case QUOTEDSTRING:
                    if(bracketCount > 0) {
                        throw new ParserException(context, R.string.Missing_num_closingBrackets, bracketCount).setPosition(s.length());
                    } else {
                        addToken(tokens, token_orig, Token.TYPE_STRING);
                    }
                    break;
                // A formula cannot end on an operator, separator, open bracket, bare word or
                // range. An unclosed bracket is reported first, with the position at the end of
                // the text.
                case OPENBRACKET:
                case PLUS:
                case MINUS:
                case MULTIPLY:
                case DIVIDE:
                case COMMA:
                case STRING:
                case RANGE:
                case POWER:
                    if(bracketCount > 0) {
                        throw new ParserException(context, R.string.Missing_num_closingBrackets, bracketCount).setPosition(s.length());
                    } else {
                        throw new ParserException(context, R.string.prematureEndOfLine);
                    }
                case OPENQUOTEDSTRING:
                    throw new ParserException(context, R.string.unclosedQuotedString).setPosition(s.length());
                default:
                    addToken(tokens, token, Token.TYPE_VALUE);
            }

            // Endings in a number, reference or percent skip the bracket checks above, so they are
            // repeated here: "=(1" ends in NUMBER with bracketCount 1.
            if(bracketCount != 0) {
                if(bracketCount > 0) {
                    throw new ParserException(context, R.string.Missing_num_closingBrackets, bracketCount).setPosition(s.length());
                } else if(bracketCount < 0) {
                    throw new ParserException(context, R.string.tooManyCloseBrackets);
                }
            }
        }

        displayTokens(tokens);

        // References and ranges are collected in token order with their '$' signs, since the
        // stripping happens later in shuntingYard.
        ArrayList<String> cellReferences = new ArrayList<String>();
        for(Token t : tokens) {
            switch(t.getType()) {
                case Token.TYPE_REFERENCE:
                case Token.TYPE_RANGE:
                    cellReferences.add(t.getValue(context));
                    break;
            }
        }

        // Returned as a raw array with the tokens at index 0 and the reference texts at index 1;
        // callers cast each element.
        return new ArrayList[]{tokens, cellReferences};
    }
}

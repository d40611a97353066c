/*
 * Builds a small table in columns A to C before each test, types formulas from column E onward and
 * reads what the grid shows after a redraw. Column A holds 1.5, -2, 4, text and 0, column B 10 to
 * 50 and C1 a date text, and every expected value below is worked out from these. Errors are read
 * from the latest dialog, and column edits go through long presses on the column header.
 */
package org.zalvivio.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.parser.Function;

/** The rules that formulas rest on, worked out by hand, typed into a sheet as a user would. */
public class FormulaTest extends AppHost {
    /**
     * One named sheet, created afresh for each test by table().
     */
    private Sheet sheet;

    @Before
    public void table() {
        sheet = create("rules");
        // A4 is text, so counting and numeric functions see four numbers in A1:A5.
        String[] a = { "1.5", "-2", "4", "text", "0" };
        for (int r = 0; r < a.length; r++) {
            put(sheet, r, 0, a[r]);
            // B1 to B5 get 10, 20, 30, 40, 50.
            put(sheet, r, 1, "" + (10 * (r + 1)));
        }
        // The date functions below read this month first: MONTH 12, DAY 17.
        put(sheet, 0, 2, "12/17/26");
    }

    /** Types each formula into its own cell and returns what the grid shows for each. */
    private String[] results(String... formulas) {
        // Formulas fill column E downward, 30 to a column, then F: case 31 lands in F1. All are
        // entered before any is read, so each reading sees the finished sheet.
        for (int i = 0; i < formulas.length; i++)
            put(sheet, i % 30, 4 + i / 30, formulas[i]);
        String[] shown = new String[formulas.length];
        for (int i = 0; i < formulas.length; i++)
            shown[i] = shown(sheet, i % 30, 4 + i / 30);
        return shown;
    }

    private static String number(String shown) {
        // Strips trailing zeros: 2.50 becomes 2.5, and 10, which stripping turns into 1E+1, is
        // printed back as 10 by toPlainString.
        return new BigDecimal(shown).stripTrailingZeros().toPlainString();
    }

    @Test
    public void everyFunctionGivesItsResult() {
        // AVG divides 1.5-2+4+0 = 3.5 by four numbers, 0.875, skipping the text in A4; COUNTPOS is
        // 2 since 0 is not positive. HLOOKUP finds 10 in the range's first row at B1 and returns
        // B2, 20; VLOOKUP finds 4 at A3 and returns B3, 30. SUMIF adds B4, 40, beside the text.
        // FACT(13) is beyond int range. PI expects the exact decimal value of the double nearest
        // pi.
        String[][] cases = {
            { "=ABS(0-2.5)", "2.5" }, { "=ACOS(1)", "0" }, { "=ASIN(0)", "0" }, { "=ATAN(0)", "0" },
            { "=AVG(A1:A5)", "0.8750000000000000" }, { "=COS(0)", "1" }, { "=COUNT(A1:A5)", "4" }, { "=COUNTA(A1:A5)", "5" },
            { "=COUNTNEG(A1:A5)", "1" }, { "=COUNTPOS(A1:A5)", "2" }, { "=DATE(C1)", "12/17/26" }, { "=DAY(C1)", "17" },
            { "=DOW(C1)", "Thursday" }, { "=FACT(5)", "120" }, { "=FACT(13)", "6227020800" }, { "=IF(1<2,3,4)", "3" },
            { "=HLOOKUP(10,A1:B3,2)", "20" }, { "=INDEX(A1:B5,2,2)", "20" }, { "=ISNUMBER(A1)", "true" },
            { "=ISSTRING(A4)", "true" }, { "=LOG(1)", "0" }, { "=LOG1P(0)", "0" }, { "=LOG10(100)", "2" },
            { "=MAX(A1:A5)", "4" }, { "=MIN(A1:A5)", "-2" }, { "=MOD(7,3)", "1" }, { "=MONTH(C1)", "12" },
            { "=PI()", "3.141592653589793115997963468544185161590576171875" }, { "=POW(2,10)", "1024" },
            { "=ROUND(2.345,2)", "2.34" }, { "=SIN(0)", "0" }, { "=SQRT(16)", "4" }, { "=SUM(A1:A5)", "3.5" },
            { "=SUMIF(A1:A5,\"text\",B1:B5)", "40" }, { "=TAN(0)", "0" }, { "=TRUNC(2.789,1)", "2.7" },
            { "=VLOOKUP(4,A1:B5,2)", "30" }, { "=YEAR(C1)", "2026" }, { "=TIME(C1)", "#DATE" },
            { "=SQRT(0-1)", "NaN" }, { "=LOG(0)", "NaN" }, { "=MOD(7,0)", "NaN" },
        };
        String[] formulas = new String[cases.length];
        for (int i = 0; i < cases.length; i++)
            formulas[i] = cases[i][0];
        String[] shown = results(formulas);
        // The formula is the assertion message, so a failure names its case.
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][0], cases[i][1], shown[i]);
    }

    @Test
    public void functionsWithoutParametersAndTheFunctionList() {
        // These depend on the moment, so they are checked by range or against the locale's formats
        // of now. The 38 functions in everyFunctionGivesItsResult plus these three make 41, so a
        // new function breaks the count until it gets a case.
        String[] shown = results("=RAND()", "=TODAY()", "=NOW()");
        double rand = Double.parseDouble(shown[0]);
        assertTrue(rand >= 0 && rand < 1);
        assertEquals(android.text.format.DateFormat.getDateFormat(sheet).format(new java.util.Date()), shown[1]);
        assertEquals(android.text.format.DateFormat.getTimeFormat(sheet).format(new java.util.Date()), shown[2]);
        // every function in the list is covered by a case here or above
        assertEquals(41, Function.functions.length);
    }

    @Test
    public void operatorsFollowPrecedence() {
        // 2^3^2 gives 512, so ^ groups from the right (2^9); 10-2-3 gives 5, so - groups from the
        // left; 0-2^2 gives -4, power before subtraction; 3--2 reads the second minus as a sign;
        // 50% is 0.5; A1*2+A2 is 3 + -2 = 1.
        String[] shown = results("=1+2*3", "=(1+2)*3", "=2*3^2", "=2^3^2", "=10-2-3", "=10/4", "=3--2", "=0-2^2", "=50%", "=50%*4", "=A1*2+A2",
            "=(50%)*2", "=2^(0-1)", "=POW(4,0-1)");
        String[] expected = { "7", "9", "18", "512", "5", "2.5", "5", "-4", "0.5", "2", "1", "1", "0.5", "0.25" };
        // Through number(), since the grid may show trailing zeros.
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], number(shown[i]));
    }

    @Test
    public void comparisonsAndIf() {
        // In IF(A3>2,B1,B2) A3 is 4, so B1's 10 is shown.
        String[] shown = results("=1<2", "=2>=3", "=1.5<=1.5", "=1<>1", "=A1=1.5", "=\"a\"=\"a\"", "=IF(A1>2,\"big\",\"small\")",
            "=IF(A1<2,\"lo\",A3)", "=IF(A3>2,B1,B2)", "=TRUE", "=A20+1", "=A20=0");
        // an empty cell counts as 0 each time it is read
        String[] expected = { "true", "false", "true", "false", "true", "true", "small", "lo", "10", "true", "1", "true" };
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], shown[i]);
        // The cell keeps its formula text while the grid shows the result.
        assertEquals("=IF(A1>2,\"big\",\"small\")", view(sheet).getData().getValue(sheet, 6, 4));
    }

    @Test
    public void rangesAndAbsoluteReferences() {
        // $A$1:A3 sums 1.5-2+4 = 3.5 and $A$1+A$2 is 1.5-2 = -0.5; B5:B1 with corners reversed
        // sums the same 150 as B1:B5; the mixed $B1:B$5 still covers B1 to B5, max 50.
        String[] shown = results("=SUM($A$1:A3)", "=$A$1+A$2", "=SUM(B1:B5)", "=SUM(B5:B1)", "=MAX($B1:B$5)");
        assertEquals(List("3.5", "-0.5", "150", "150", "50"), List(shown));
    }

    /**
     * Arrays as lists, so assertEquals compares contents and prints them on failure.
     */
    private static java.util.List<String> List(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void dependentsAreRecalculated() {
        // E4 starts as 0+1.5 from the empty A10; E1 = 20, E2 = E1+1 = 21 and E3 = 20+21 = 41.
        put(sheet, 3, 4, "=A10+A1");
        put(sheet, 0, 4, "=B1*2");
        put(sheet, 1, 4, "=E1+1");
        put(sheet, 2, 4, "=SUM(E1:E2)");
        assertEquals("41", shown(sheet, 2, 4));
        // Changing B1 to 5 must carry through the chain: E1 10, E2 11, E3 21.
        put(sheet, 0, 1, "5");
        assertEquals("10", shown(sheet, 0, 4));
        assertEquals("11", shown(sheet, 1, 4));
        assertEquals("21", shown(sheet, 2, 4));
        // A1 counts as referenced, though A10 stands before it
        put(sheet, 0, 0, "2");
        assertEquals("2", shown(sheet, 3, 4));
    }

    /**
     * The message view of whichever dialog is latest.
     */
    private String errorShown() {
        Dialog error = ShadowDialog.getLatestDialog();
        return ((TextView) error.findViewById(R.id.errorMessage)).getText().toString();
    }

    @Test
    public void aCyclicalReferenceIsReported() {
        // E1 and E2 refer to each other; the cycle is reported when the view draws.
        put(sheet, 0, 4, "=E2+1");
        put(sheet, 1, 4, "=E1");
        shown(sheet, 1, 4);
        // The placeholder is removed so the check needs only the message's fixed words.
        assertTrue(errorShown(), errorShown().startsWith(str(R.string.cyclicalReference_str).replace("%str", "")));
        // Giving E2 a constant breaks the cycle, and E1 evaluates again to 5+1 = 6.
        put(sheet, 1, 4, "5");
        assertEquals("6", shown(sheet, 0, 4));
    }

    @Test
    public void parserErrorsGiveTheirPlace() {
        // Each case: formula, expected errorposition counted with the = as 0, and the message with
        // placeholders filled; for =1+*2, position 3 is the *.
        String[][] cases = {
            { "=1+*2", "3", str(R.string.didNotExpectAMultiplyHere).replace("%num1", "3") },
            { "=SUM(A1:A3", "10", str(R.string.Missing_num_closingBrackets).replace("%num1", "1") },
            { "=FOO(1)", "4", str(R.string.unknownFunction).replace("%str", "FOO") },
            { "=SUM(1)", "6", str(R.string.expectedARange).replace("%num1", "6") },
            { "=POW(1,2,3)", "10", str(R.string.didNotExpectACommaHere_num_onlyExpected_num_parameters).replace("%num1", "10").replace("%num2", "2") },
            { "=\"open", "6", str(R.string.unclosedQuotedString) },
            { "=DAY(\"a\",\"b\")", "12", str(R.string.didNotExpectACommaHere_num_onlyExpected_num_parameters).replace("%num1", "12").replace("%num2", "1") },
        };
        for (String[] c : cases) {
            put(sheet, 10, 4, c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), view(sheet).selection.errorposition);
            assertEquals(c[0], c[2], errorShown());
            TextView marked = ShadowDialog.getLatestDialog().findViewById(R.id.errorFormula);
            int at = Integer.parseInt(c[1]);
            // The dialog repeats the formula with exactly one colour span over the character at
            // the error position.
            assertEquals(c[0], 1, ((android.text.Spanned) marked.getText()).getSpans(at, at + 1, android.text.style.ForegroundColorSpan.class).length);
        }
        // The cell shows an error marker after the last bad formula.
        assertEquals("@ERROR", shown(sheet, 10, 4));
    }

    /**
     * Touches the header band at y = 10, scaled, above row 0, which starts at 30 in centre(); a
     * tap, then a long press opens the column menu, and the choice is clicked by its text.
     */
    private void columnHeaderChoice(int col, int choice) {
        float m = org.zalvivio.spreadsheet.view.Multiplier.getMultiplier(sheet);
        float x = centre(sheet, 0, col)[0];
        touch(sheet, x, 10 * m, false);
        touch(sheet, x, 10 * m, true);
        click(findText(ShadowDialog.getLatestDialog(), str(choice)));
    }

    @Test
    public void formulasAreRebasedOnPasteAndOnInsertingOrDeletingColumns() {
        // D1 = $A$1+B1 = 1.5+10 = 11.5.
        put(sheet, 0, 3, "=$A$1+B1");
        tap(sheet, 0, 3);
        menu(sheet, org.zalvivio.spreadsheet.R.id.copy);
        tap(sheet, 2, 3);
        menu(sheet, org.zalvivio.spreadsheet.R.id.paste);
        // Pasting two rows down moves the relative B1 to B3 and keeps $A$1: 1.5+30 = 31.5.
        assertValue(sheet, 2, 3, "=$A$1+B3");
        assertEquals("31.5", shown(sheet, 2, 3));

        // Inserting at column B shifts D1 to E1 and B1's 10 to C1, and the formula follows with
        // C1, still 11.5.
        columnHeaderChoice(1, R.string.insert);
        assertValue(sheet, 0, 4, "=$A$1+C1");
        assertValue(sheet, 0, 2, "10");
        assertEquals("11.5", shown(sheet, 0, 4));

        // Deleting column B moves everything back, the formula text included.
        columnHeaderChoice(1, R.string.delete);
        assertValue(sheet, 0, 3, "=$A$1+B1");
        assertEquals("11.5", shown(sheet, 0, 3));
    }
}

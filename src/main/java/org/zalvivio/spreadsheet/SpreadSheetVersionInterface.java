/*
 * Declares one boolean check() method for implementing classes.
 */
package org.zalvivio.spreadsheet;

public interface SpreadSheetVersionInterface
{
	public boolean check();
}

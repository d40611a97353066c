/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.zalvivio.spreadsheet;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="org.zalvivio.spreadsheet.permission.C2D_MESSAGE";
	}
}

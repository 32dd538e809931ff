/*
 * Combines a value h into hash r as 37 * r + h.
 */
package com.calvivio.slay.state;

public final class Checksum
{
	private static int scale(final int h)
	{
		return 37 * h;
	}

	public static int combine(final int r, final int h)
	{
		return scale(r) + h;
	}

}

package com.calvivio.slay.Game;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Utility helpers for converting between integer hex indices and screen coordinates.
 */
public class Useful {

	/**
	 * Return twice the column index of this hexagon within its half-row.
	 */
	public static int getColumnOffset(int id) {

		int index = id%35;
		if (index>=18)index-=18;
		return index*2;
	}

	/**
	 * Transform the integer index of a hexagon to screen coordinates.
	 */
	public static Point hexToPoint(int id, Point out) {

		// Ids run 35 per row: 0 to 17 sit on the row, and 18 to 34 are shifted 32 right and 19
		// down. Example: id 53 gives (132, 157).
		int column = id%35;
		out.x=0;
		out.y=0;
		if(column<18)out.x=column*64;
		else out.x=(column-18)*64+32;
		if(column<18)out.y=(id/35)*38;
		else out.y=(id/35)*38+19;
		
		out.x+=100;
		out.y+=100;
		return out;
	}
	public static PointF hexToPointF(int id, PointF out) {

		int column = id%35;
		out.x=0;
		out.y=0;
		if(column<18)out.x=column*64;
		else out.x=(column-18)*64+32;
		if(column<18)out.y=(id/35)*38;
		else out.y=(id/35)*38+19;
		
		out.x+=100;
		out.y+=100;
		return out;
	}

	/**
	 * Transform screen coordinates to the index of the hexagon under them and
	 * the index of its closest neighbouring hexagon. The supplied point is shifted.
	 */
	public synchronized static int[] pointToHex(PointF p) {

		// Alters the caller's point, removing the 100 margin that hexToPoint adds.
		p.x-=100;
		p.y-=100;
		int x = (int)(p.x+.5)-5;
		int y = (int)(p.y+.5);
		int xi = x/32;
		int yi = y/38;
		int orig = 0;
		int dest = 0;
		// Even 32-wide strips hold the first 18 hexes of a row, and odd strips hold the shifted
		// ones.
		if (xi%2==0) {
			yi*=35;
			xi/=2;
		} else {
			yi=(y-19)/38;
			yi*=35;
			xi/=2;
			xi+=18;
		}
		orig = yi+xi;
		if(orig>839|| orig<0)orig=0;
		x=(int)(p.x+.5)-5;
		y=(int)(p.y+.5);
		// Steps to the six hexes around orig, valid for either half of a row.
		int[] surrounding = {-35,-17,18,35,17,-18};
		
		float dist=999;
		Point pnt = new Point();
		for(int i=0;i<6;i++){
			
			pnt = hexToPoint(orig+surrounding[i],pnt);
			pnt.x+=21;
			pnt.y+=19;
			float dx = pnt.x-x;
			float dy = pnt.y-y;
			double dist2 = Math.sqrt(dx*dx+dy*dy);
			if(dist2<dist){dist=(float)dist2;dest=orig+surrounding[i];}
		}
		if(dest>839|| dest<0)dest=0;
		int[] xy= {orig,dest};
		return xy;
	}

	/**
	 * Return the index of the row of the supplied id.
	 * @param index A hexagon ID.
	 */
	public static int getRow(int index) {
		int row = index/35;
		return row;
	}
}

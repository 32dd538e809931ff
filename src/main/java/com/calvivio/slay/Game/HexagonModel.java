/*
 * Holds the state of one grid hex in public fields and moves it through a fixed binary record.
 * writeTo emits the fields in one order, and readFrom reads them back in that same order, so the
 * two methods must change together. copy and clone make a field-by-field duplicate, but the
 * neighbour and border arrays in that duplicate are the same objects as in the source.
 */
package com.calvivio.slay.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The model that represents a single hex on the grid.
 */

public class HexagonModel implements Serializable{

    public int territoryId;
    public int owner;
    public int armies;
    public boolean selected;
    public boolean visible;
    public int stepX,stepY;
    public int row,column;
    public int type;
    public int strength;
    public int tint;
    public int flags;
    /**
     * Both arrays have four entries and are streamed as exactly four ints each, so changing a
     * length changes the record size.
     */
    public int[] neighbours = new int[4];
    public int borders[] = new int[4];
    public boolean highlighted;
    /**
     * copy duplicates income and startCoins, but they are not in the stream, so readFrom on a
     * fresh hex leaves them at zero.
     */
    public int income;
    public int startCoins;

    /**
     * Make a copy of the hex. The arrays are shared with the copy.
     */
    public HexagonModel copy() {
        HexagonModel clone = new HexagonModel();
        clone.owner = owner;
        clone.armies = armies;
        clone.territoryId = territoryId;
        clone.selected = selected;
        clone.visible = visible;
        clone.row = row;
        clone.column = column;
        clone.neighbours = neighbours;
        clone.type = type;
        clone.strength = strength;
        clone.tint = tint;
        clone.flags = flags;
        clone.borders = borders;
        clone.highlighted = highlighted;
        clone.stepX = stepX;
        clone.stepY = stepY;
        clone.income = income;
        clone.startCoins = startCoins;
        return clone;
    }
    public void readFrom(DataInputStream in){
        try {
            owner = in.readInt();
            armies = in.readInt();
            territoryId = in.readInt();
            selected = in.readBoolean();
            visible = in.readBoolean();
            row = in.readInt();
            column = in.readInt();
            // Fills the existing neighbours array in place, so a copy that shares the array sees
            // the new values too.
            for (int i=0;i<neighbours.length;i++) neighbours[i] = in.readInt();
            type=in.readInt();
            strength=in.readInt();
            tint=in.readInt();
            flags=in.readInt();
            for (int i=0;i<borders.length;i++) borders[i] = in.readInt();
            highlighted = in.readBoolean();
            stepX = in.readInt();
            stepY = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void writeTo(DataOutputStream out){
        try {
            // The record is 19 ints and 3 booleans, so each hex takes 4*19+3 = 79 bytes.
            out.writeInt(owner);
            out.writeInt(armies);
            out.writeInt(territoryId);
            out.writeBoolean(selected);
            out.writeBoolean(visible);
            out.writeInt(row);
            out.writeInt(column);
            for (int i=0;i<neighbours.length;i++) out.writeInt(neighbours[i]);
            out.writeInt(type);
            out.writeInt(strength);
            out.writeInt(tint);
            out.writeInt(flags);
            for(int it=0;it<borders.length;it++)out.writeInt(borders[it]);
            out.writeBoolean(highlighted);
            out.writeInt(stepX);
            out.writeInt(stepY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns copy() and does not call Object.clone, so no Cloneable is needed.
     */
    @Override
    public Object clone() {
        return copy();
    }
}

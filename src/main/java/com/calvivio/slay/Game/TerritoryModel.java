/*
 * Holds a territory's owner, size and score. They are streamed as three ints, 12 bytes, in the
 * order owner, size, score, and readFrom must keep that order to match writeTo.
 */
package com.calvivio.slay.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class TerritoryModel implements Serializable{

    public int size;
    public int score;
    public int owner;


    /** Make a copy of this data set.*/
    public TerritoryModel copy() {
        TerritoryModel clone = new TerritoryModel();
        clone.owner = owner;
        clone.size = size;
        clone.score = score;
        return clone;
    }
    public void readFrom(DataInputStream in){
        try {
            owner = in.readInt();
            size = in.readInt();
            score = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void writeTo(DataOutputStream out){
        try {
            out.writeInt(owner);
            out.writeInt(size);
            out.writeInt(score);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object clone() {
        return copy();
    }
}

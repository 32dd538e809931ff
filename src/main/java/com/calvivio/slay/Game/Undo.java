/*
 * Snapshots the board as 840 hexes and 500 territories, plus the turn and player. The stream order
 * is turn, player, every hex record, then every territory record. At 79 bytes per hex and 12 per
 * territory, one snapshot is 8 + 66360 + 6000 = 72368 bytes.
 */
package com.calvivio.slay.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Undo implements Serializable {

    public HexagonModel[] hexagons = new HexagonModel[840];
    public TerritoryModel[] territories = new TerritoryModel[500];
    public int player;
    public int turn;
    public Undo readFrom(DataInputStream in){
        try {
            turn = in.readInt();
            player = in.readInt();
            // Each slot is replaced with a newly read object, which discards anything stored there
            // before.
            for (int i=0;i<hexagons.length;i++){
                HexagonModel h = new HexagonModel();
                h.readFrom(in);
                hexagons[i] = h;
            }
            for (int i=0;i<territories.length;i++){
                TerritoryModel t = new TerritoryModel();
                t.readFrom(in);
                territories[i] = t;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }
    public void writeTo(DataOutputStream out){
        try {
            out.writeInt(turn);
            out.writeInt(player);
            // Every slot must be non-null here; a fresh Undo holds nulls until readFrom or the
            // caller fills the arrays.
            for (int i=0;i<this.hexagons.length;i++){
                this.hexagons[i].writeTo(out);
            }
            for (int i=0;i<this.territories.length;i++){
                this.territories[i].writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

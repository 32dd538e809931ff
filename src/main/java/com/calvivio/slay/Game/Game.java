/*
 * Runs a hex-map territory game: it grows a random island, shares it among six players, groups
 * connected same-owner hexes into territories with capitals, collects income, spreads trees,
 * handles human clicks and plays computer turns. The map is one 840-entry array walked with
 * neighborOffsets; territory data sits on the capital hex, with coins in territoryId, waiting
 * units per level in neighbours and borders, and income and upkeep in income and strength. newGame
 * and startGame come first; advanceTurn rotates players, rebuilds territories, collects income and
 * saves a checkpoint, and isTurnOver repeats autoAttack for computer players. Human moves set
 * pendingAction, which onHexClicked places after saveUndoState.
 */
package com.calvivio.slay.Game;

import com.calvivio.slay.fragment.IslandSelectionListener;
import com.calvivio.slay.state.Checksum;

import java.io.Serializable;
import java.util.Random;
import java.util.Stack;

public class Game implements Serializable {
    static int staticCounter;

    /**
     * Number of seats in turn order: advanceTurn wraps to player 0 once currentPlayer reaches it,
     * and startGame grants extra income rounds when it is three or more. newGame sets it to 6.
     */
    private int playerCount;

    private boolean ongoing;

    private int initialUnits;

    private int seed;

    /**
     * Round counter; startGame sets -1 so the first wrap in advanceTurn, through startNewRound,
     * makes it 0.
     */
    private int round;

    /**
     * Index 0..5 of the player whose turn it is. Many helpers (collectIncome, refreshHexStates,
     * canPlacePending) act on this player, so code that works for another player sets it first, as
     * startGame does.
     */
    private int currentPlayer;

    /**
     * Territory id (the row value of its hexes) chosen by the human; 0 means none, since
     * rebuildTerritories numbers territories from 1. Ids can change on every rebuild, so
     * onHexClicked re-reads it from a hex afterwards.
     */
    private int selectedTerritory;

    /**
     * What the human is carrying: 0 nothing, 8 a bought castle, 10 to 13 a unit of level 1 to 4.
     * raiseLevel, buyCastle and selectMovableUnit set it; onHexClicked clears it after placing.
     */
    private int pendingAction;

    /**
     * Land hexes created so far by newGame; expandLand stops growing at 350.
     */
    private int landCount;

    /**
     * While positive, getDefenceLevel reports no blocking hex and isTurnOver runs the automatic
     * player; advanceTurn and isTurnOver reset it to 0.
     */
    private int cooldown;

    /**
     * Number of filled undo slots, 0 to 16; slot undoCount is the next one written.
     */
    private int undoCount;

    /**
     * Set by saveCheckpoint and restoreCheckpoint, cleared by saveUndoState.
     */
    private boolean undoSaved;

    /**
     * Set by saveCheckpoint and cleared by saveUndoState.
     */
    private boolean modified;

    /**
     * Receives event 16 after marchTo regroups units; may be null.
     */
    private IslandSelectionListener listener;

    /**
     * 840 hexes with 35 per row (see cols in newGame). Fields are reused: row is the territory id,
     * armies the owner (99 while unowned, and for water), and capital hexes hold territory totals.
     */
    private HexagonModel[] hexes = new HexagonModel [840];

    /**
     * Indexed by territory id from rebuildTerritories: owner counts the hexes, size is the capital
     * hex index (0 if none), score the highest unit level inside.
     */
    private TerritoryModel[] territories = new TerritoryModel [500];

    /**
     * Per player: 0 not playing, 1 human, 2 computer; newGame makes player 0 human and the rest
     * computer.
     */
    private int playerStates[] = new int[6];

    /**
     * Read as the difficulty for distributeReinforcements and autoAttack of each player; newGame
     * fills every entry with initialUnits.
     */
    private int playerReserves[] = new int[6];

    /**
     * True once a player has surrendered; advanceTurn and isTurnOver then play that player
     * automatically.
     */
    private boolean playerDone[] = new boolean[6];

    /**
     * Slots 0 to 15 are the step history, slot 16 the checkpoint saved at turn start by
     * saveCheckpoint.
     */
    private Undo[] undoStack = new Undo[17];

    /**
     * Index offsets of the six neighbours for rows of 35, then 0 for the hex itself, which only
     * balanceArmies includes by looping to 7. Loops over 35..804 keep one step inside the array.
     */
    public static int[] neighborOffsets= { -35, -17, 18, 35, 17, -18, 0 };

    /**
     * Generator state for nextRandom; after each step it lies in 0..2147483646.
     */
    long rngState = 0;

    Stack<Game.MarkParams> markQueue = new Stack<Game.MarkParams>();

    /**
     * Work item for floodTerritory; equals compares hex and territory so Stack.contains finds a
     * hex already queued or done.
     */
    private class MarkParams {
        int territory;
        int hex;

        public MarkParams(int hex, int territory) {
	        this.territory = territory;
	        this.hex = hex;
	    }

        @Override

	    public boolean equals(Object o) {
	        if (this == o) return true;
	        if (!(o instanceof Game.MarkParams)) return false;

	        Game.MarkParams that = (Game.MarkParams) o;

	        if (that.hex != hex) return false;
	        if (that.territory != territory) return false;

	        return true;
	    }

        @Override

	    public int hashCode() {
	        // Mixes the same two fields equals compares, so equal items hash alike.
	        return Checksum.combine(Checksum.combine(23, territory), hex);
	    }
    }

    // strongest defence around a hex, counting the hex itself
    private int getDefenceLevel(int hex, int unit, ClickResponse cr) {
        // Level the hex gives itself: capital (5) 1, castle (8) 2, unit types 10 to 13 give 1 to
        // 4, anything else 0.
        int index = hexes[hex].type;

        int level = 0;

        switch (index) {
        	default:
        	    level = 0;
        	    break;
        	case 5:
        	    level = 1;
        	    break;

        	case 8:
        	    level = 2;
        	    break;

        	case 10:
        	case 11:
        	case 12:
        	case 13:
        	    level = hexes[hex].type - 10 + 1;
        }

        // 7 is outside 0..5, so it means no neighbour beat the hex's own level and the hex itself
        // is named as the blocker.
        int best = 7;

        for (int i = 0; i < 6; i += 1) {
            // Only neighbours with the same owner as the hex add to its defence.
            if (hexes[hex + neighborOffsets[i]].armies == hexes[hex].armies) {
            	index = hexes[hex + neighborOffsets[i]].type;

            	switch (index) {
            	    case 5:
            	        if (level < 1) {
            	            level = 1;
            	            best = i;
            	        }
            	        break;

            	    case 8:
            	        if (level < 2) {
            	            level = 2;
            	            best = i;
            	        }
            	        break;

            	    case 10:
            	    case 11:
            	    case 12:
            	    case 13:
            	        index = hexes[hex + neighborOffsets[i]].type - 10 + 1;

            	        // Only a strictly higher level replaces best, so among equal defenders the
            	        // first in offset order is reported. Example: a castle at i=1 and a
            	        // level-2 unit at i=4 leave best at 1.
            	        if (index > level) {
            	            level = index;
                            best = i;
            	        }
            	        break;
            	}
            }
        }

        // This only applies to state 1 players without cooldown. When the defence is at least the
        // level of unit (unit 11 is level 2), target names the hex that blocks the move.
        if (playerStates[currentPlayer] == 1 && cooldown <= 0 && level >= unit - 10 + 1) {
            cr.target = best == 7 ? hex : hex + neighborOffsets[best];
        }

        return level;
    }

    /**
     * Depth-first walk that records in arrDistance the fewest steps from the start to each hex of
     * the start's territory (same row, not water). A hex is redone only when reached by a shorter
     * path, so a value can drop, e.g. from 4 to 2, and its neighbours are then walked again from
     * 2. Recursion depth grows with the territory size.
     */
    private void calcDistance(int hex, int distance, int[] arrDistance) {
        // Prunes paths no shorter than the best known; marchTo fills the array with 9999 first, so
        // the first visit always passes.
        if (distance >= arrDistance[hex]) return;

        arrDistance[hex] = distance;

        for (int i = 0; i < 6; i += 1) {
            if (hexes[hex + neighborOffsets[i]].type != 0 && hexes[hex + neighborOffsets[i]].row == hexes[hex].row) {
                calcDistance(hex + neighborOffsets[i], distance + 1, arrDistance);
            }
        }
    }

    /**
     * Adding 1 keeps seed 0 from giving state 0, which the multiply in nextRandom would never
     * leave.
     */
    private void seedRandom(long seed) {
        rngState = seed + 1;
    }

    /**
     * Adds one hex to a territory during floodTerritory: marks its row, counts it in owner, lifts
     * score to the hex's unit level and, for a capital, records it in size or merges it with the
     * capital already found.
     */
    private void claimTerritory(MarkParams params) {
        hexes[params.hex].row = params.territory;

        territories[params.territory].owner++;

        if (hexes[params.hex].type >= 10 && hexes[params.hex].type <=13 && hexes[params.hex].type - 10 + 1 > territories[params.territory].score) {
            territories[params.territory].score = hexes[params.hex].type - 10 + 1;
        }

        if (hexes[params.hex].type == 5) {
            int current = territories[params.territory].size;

            // size 0 means no capital has been seen yet in this flood.
            if (current != 0) {
                // two capitals in one territory: the one that served the bigger territory stays
                if (hexes[current].column > hexes[params.hex].column) {
                    // column holds the territory size stored at each capital by the previous
                    // rebuild. The losing capital becomes free land and its coins, waiting units
                    // per level, income and upkeep are added to the winner; on equal sizes the
                    // capital met later wins. Example: stored sizes 12 and 5 keep the 12 one.
                    hexes[params.hex].type = 1;

                    hexes[current].territoryId += hexes[params.hex].territoryId;
                    hexes[current].neighbours[0] += hexes[params.hex].neighbours[0];
                    hexes[current].neighbours[1] += hexes[params.hex].neighbours[1];
                    hexes[current].neighbours[2] += hexes[params.hex].neighbours[2];
                    hexes[current].neighbours[3] += hexes[params.hex].neighbours[3];
                    hexes[current].income += hexes[params.hex].income;
                    hexes[current].strength += hexes[params.hex].strength;

                    hexes[params.hex].territoryId = 0;
                }
                else {
                    hexes[current].type = 1;

                    hexes[params.hex].territoryId += hexes[current].territoryId;
                    hexes[params.hex].neighbours[0] += hexes[current].neighbours[0];
                    hexes[params.hex].neighbours[1] += hexes[current].neighbours[1];
                    hexes[params.hex].neighbours[2] += hexes[current].neighbours[2];
                    hexes[params.hex].neighbours[3] += hexes[current].neighbours[3];
                    hexes[params.hex].income += hexes[current].income;
                    hexes[params.hex].strength += hexes[current].strength;

                    hexes[current].territoryId = 0;

                    // The later capital is kept, so size now points to it.
                    territories[params.territory].size = params.hex;
                }
            }
            else {
                territories[params.territory].size = params.hex;
            }
        }
    }

    /**
     * Lehmer step: multiply by 16807, keep the low 32 bits, reduce modulo 2147483647, then take
     * the remainder by maxValue, giving 0..maxValue-1. Example: state 1 becomes 16807, and
     * nextRandom(6) returns 16807 % 6 = 1.
     */
    private long nextRandom(long maxValue) {
        rngState *= 16807;
        rngState &= 0xFFFFFFFFL;
        rngState %= 2147483647;

        return rngState % maxValue;
    }

    /**
     * Checks whether pendingAction may be placed on hex; on a refusal it may fill cr.target (and
     * cr.action 4 for an own hex) so the caller can show the cause.
     */
    private boolean canPlacePending(int hex, ClickResponse cr) {
        int pending = pendingAction;

        if (hexes[hex].type == 0) return false;

        if (hexes[hex].armies == currentPlayer) {
            if (hexes[hex].row != selectedTerritory) return false;

            // a castle needs free land, a unit may join another unit up to level 4
            if (pending == 8 ? hexes[hex].type == 1
                    : hexes[hex].type != 5 && hexes[hex].type != 8
                    && (hexes[hex].type < 10 || hexes[hex].type > 13
                    || hexes[hex].type + (pending - 10 + 1) <= 13)) {
                return true;
            }

            // Refused own hex: a castle on non-free land, a unit onto a capital or castle, or a
            // merge past level 4. Example: carrying 11 onto 11 gives 11 + 2 = 13 and is allowed as
            // level 4, but 12 onto 12 gives 12 + 3 = 15 > 13.
            cr.target = hex;
            cr.action = 4;

            return false;
        }
        else {
            // castles can only be placed inside the own territory
            if (pending == 8) return false;

            // Enemy or neutral hexes must touch the selected territory.
            if (!isAdjacentToSelected(hex)) return false;

            // the unit must be stronger than the defence of the target
            if (pending >= 10 && pending <= 13
                    && getDefenceLevel(hex, pending, cr) >= pending - 10 + 1)
                return false;
        }

        return true;
    }

    /**
     * Hands every land hex to a player, scatters trees and palms, and renumbers players so index 0
     * gets the weakest start. b true (the newGame path) draws an owner per hex under a balance
     * margin; b false deals weighted shares to random hexes. Reseeding with 0 means these draws
     * repeat the same sequence whatever the game seed.
     */
    private void assignOwners(boolean b) {
        final int tileCounts[] = new int[6];
        boolean territoryVisited[] = new boolean[840];

	    final int offsets[] = { -35, -17, 18, 35, 17, -18, 0 };
	    final int shares[] = new int[6];

	    seedRandom(0);

	    for (int i = 0; i < 6; i += 1) {
	        tileCounts[i] = 0;
	    }

	    // Counts the players that take part; this local hides the field of the same name.
	    int playerCount = 0;

	    for (int i = 0; i < 6; i += 1) {
	        if (playerStates[i] != 0) {
	            playerCount += 1;
	        }
	    }

	    // Clears trees, capitals, units and graves: every land hex becomes free land.
	    for (int i = 0; i < 840; i += 1) {
	        if (hexes[i].type != 0) {
	            hexes[i].type = 1;
	        }
	    }

	    int landTiles = 0;

	    for (int i = 0; i < 840; i += 1) {
	        if (hexes[i].type != 0) {
	            landTiles += 1;
	        }
	    }

	    int neutralTileCount;

	    switch (playerCount) {
        	case 2:
        	    neutralTileCount = landTiles / 10;
        	    break;

        	case 3:
        	    neutralTileCount = landTiles / 14;
        	    break;

        	case 4:
        	    neutralTileCount = landTiles / 18;
        	    break;

        	case 5:
        	    neutralTileCount = landTiles / 22;
        	    break;

        	case 6:
        	    neutralTileCount = landTiles / 25;
        	    break;
        }

        // 99 marks a hex as not yet owned; water keeps it.
        for (int i = 0; i < 840; i++) {
            hexes[i].armies = 99;
            territoryVisited[i] = false;
        }

        // Weighted shares, later players getting larger weights. Example, 3 players on 200 land:
        // weights 100, 108, 116 sum to 324, giving 61, 66 and 71; the 2 lost to rounding go to the
        // last player, making 73.
        if (!b) {
            switch (playerCount) {
        	case 2:
        	    shares[0] = 100;
        	    shares[1] = 110;
        	    break;
        	case 3:
        	    shares[0] = 100;
        	    shares[1] = 108;
        	    shares[2] = 116;
        	    break;
        	case 4:
        	    shares[0] = 100;
        	    shares[1] = 107;
        	    shares[2] = 114;
        	    shares[3] = 121;
        	    break;
        	case 5:
        	    shares[0] = 100;
        	    shares[1] = 106;
        	    shares[2] = 112;
        	    shares[3] = 118;
        	    shares[4] = 124;
        	    break;
        	case 6:
        	    shares[0] = 100;
        	    shares[1] = 105;
        	    shares[2] = 110;
        	    shares[3] = 115;
        	    shares[4] = 120;
        	    shares[5] = 125;
        	    break;
        	}

        	int weightSum = 0;

	        for (int t = 0; t < playerCount; t += 1) {
	            weightSum += shares[t];
	        }

	        for (int t = 0; t < playerCount; t += 1) {
	            shares[t] = shares[t] * landTiles / weightSum;
	        }

	        int x = 0;

	        for (int t = 0; t < playerCount; t += 1) {
	            x += shares[t];
	        }

	        shares[playerCount - 1] += landTiles - x;

	        for (int t = 0; t < playerCount; t += 1) {
	            for (int j = 0; j < shares[t]; j += 1) {
	                int z;

	                // Draws until it hits an unowned land hex; the shares add up to the land count
	                // exactly, so a free hex remains for every draw.
	                do {
	                    z = (int) nextRandom(840);
	                } while (hexes[z].type == 0 || hexes[z].armies != 99);

	                hexes[z].armies = t;
	            }
	        }
        } else {
	        // A player may lead any active player by at most this many counted hexes, e.g. 10 on
	        // 250 land.
	        final int margin = landTiles / 25;

	        for (int i = 0; i < 840; i++) {
	            if (hexes[i].type != 0) {
	                // Redraws while the player is inactive or ahead of some active player by more
	                // than margin. The active player with the lowest count always passes, so the
	                // loop ends.
	                int k = (int) nextRandom(6);

		            while (playerStates[k] == 0 ||
		                    tileCounts[k] > tileCounts[0] + margin && playerStates[0] != 0 ||
		                    tileCounts[k] > tileCounts[1] + margin && playerStates[1] != 0 ||
		                    tileCounts[k] > tileCounts[2] + margin && playerStates[2] != 0 ||
		                    tileCounts[k] > tileCounts[3] + margin && playerStates[3] != 0 ||
		                    tileCounts[k] > tileCounts[4] + margin && playerStates[4] != 0 ||
		                    tileCounts[k] > tileCounts[5] + margin && playerStates[5] != 0) {
	                	k = (int) nextRandom(6);
	                }

		            hexes[i].armies = k;

	                // Hexes after i are still 99, so only earlier neighbours can match. Only hexes
	                // touching a same-owner hex are counted, each once thanks to territoryVisited,
	                // so isolated hexes do not use up a player's margin.
	                boolean hasSameNeighbor = false;

	                for (int j = 0; j < 6; j+= 1) {
		                if (i + offsets[j] >= 0 && i + offsets[j] < 840 && hexes[i + offsets[j]].armies == hexes[i].armies) {
	                        hasSameNeighbor = true;
	                    }
	                }

	                if (hasSameNeighbor == true) {
	                    territoryVisited[i] = true;

	                    tileCounts[k] += 1;

	                    for (int j = 0; j < 6; j += 1) {
		                    if (i + offsets[j] >= 0 && i + offsets[j] < 840 && hexes[i + offsets[j]].armies == hexes[i].armies && !territoryVisited[i + offsets[j]]) {
		                        territoryVisited[i + offsets[j]] = true;
		                        tileCounts[k] += 1;
		                    }
	                    }
	                }
	            }
	            else {
	                hexes[i].armies = 99;
	            }
	        }
        }

        // scatter trees; some of those next to the sea become palms
        for (int i = 0; i < landTiles / 15; i++) {
    	    int j = (int) nextRandom(770);

    	    while (hexes[j + 35].type != 1)
    	        j = (int) nextRandom(770);

    	    j += 35;

    	    if (hexes[j].type != 3 && hexes[j].type != 4)
    	        tileCounts[hexes[j].armies] -= 1;

    	    hexes[j].type = 3;

	        // A coastal tree becomes a palm when the draw from 0..3 is 1, a one-in-four chance.
	        if (hasAdjacentEmpty(j) && nextRandom(4) == 1)
	            hexes[j].type = 4;
	    }

        // Start strength: 1 per land hex, plus 2 more when it touches a hex of the same owner, so
        // a paired hex is worth 3 and a lone one 1.
        for (int i = 0; i < 6; i += 1) {
            tileCounts[i] = 0;
        }

        for (int i = 0; i < 840; i++) {
    	    if (hexes[i].type != 0) {
	            tileCounts[hexes[i].armies]++;

                int j;

                for (j = 0; j < 6; j += 1) {
                    if (i + offsets[j] >= 0 && i + offsets[j] < 840 && hexes[i + offsets[j]].armies == hexes[i].armies)
                        break;
                }

                if (j < 6)
                    tileCounts[hexes[i].armies] += 2;
    	    }
    	}

        // reorder the players by the strength of their start, weakest first
        for (int i = 0; i < 5; i += 1) {
    	    // Selection sort over player indexes: each pass finds the smallest positive count from
    	    // i on and swaps the two players' hexes on the map. playerStates is not touched, so
    	    // player 0, the human after newGame, plays the weakest start.
    	    int j = i;

    	    for (int t = i; t < 6; t += 1)
        		if (tileCounts[t] < tileCounts[j] && tileCounts[t] > 0)
        		    j = t;

	        if (j != i) {
        		for (int k = 0; k < 840; k++) {
        		    if (hexes[k].type != 0) {
        			if (hexes[k].armies == j)
        			    hexes[k].armies = i;

        			else if (hexes[k].armies == i)
        			    hexes[k].armies = j;
        		    }
        		}

        		int swap = tileCounts[j];
        		tileCounts[j] = tileCounts[i];
        		tileCounts[i] = swap;
	        }
    	}
    }

    /**
     * Recursively turns a water hex into land and grows from it for distance more levels, until
     * 350 land hexes exist. The first 23 hexes try 6 random, possibly repeated, directions; later
     * ones try 1 or 2. A target must be water within column offsets 1..30 and rows 1..22 as Useful
     * reports them.
     */
    private void expandLand(int index, int distance) {
        if (landCount >= 350) return;
        hexes[index].type = 1;
        landCount += 1;
        int state = landCount < 24 ? 6 : 1 + (int) nextRandom(2);

        int offsets[] = { -35, -17, 18, 35, 17, -18, 0 };

        if (distance > 0)
            for (int i = 0; i < state; i += 1) {
        	int j = (int) nextRandom(6);

        	if (Useful.getColumnOffset(index + offsets[j]) > 0 && Useful.getColumnOffset(index + offsets[j]) < 31 && Useful.getRow(index + offsets[j]) > 0 && Useful.getRow(index + offsets[j]) < 23 && hexes[index + offsets[j]].type == 0)
        	    expandLand(index + offsets[j], distance - 1);
            }

    }

    /**
     * Assigns territory to every land hex connected to index through hexes of the same owner,
     * using an explicit stack. A hex is claimed when popped, so its row is still 0 while queued;
     * the contains checks on both stacks keep it from being pushed twice. Rows must be 0
     * beforehand, as rebuildTerritories ensures.
     */
    private void floodTerritory(int index, int territory) {
        MarkParams params = new MarkParams(index, territory);

        Stack<MarkParams> markQueue = new Stack<MarkParams>();
        Stack<MarkParams> past = new Stack<MarkParams>();

        markQueue.add(params);

        while (markQueue.size() > 0) {
            MarkParams itemParams = markQueue.pop();

            past.add(itemParams);

            claimTerritory(itemParams);

            for (int i = 0; i < 6; i += 1) {
        	    // Index 0 is excluded by the > 0 test.
        	    if (itemParams.hex + neighborOffsets[i] > 0 &&
        		    itemParams.hex + neighborOffsets[i] < 840
        		    && hexes[itemParams.hex].armies == hexes[itemParams.hex
        			    + neighborOffsets[i]].armies
        		    && hexes[itemParams.hex + neighborOffsets[i]].type != 0
        		    && hexes[itemParams.hex + neighborOffsets[i]].row == 0) {
        	        final MarkParams testParams = new MarkParams(
        		        itemParams.hex + neighborOffsets[i], territory);

        	        if (!past.contains(testParams) && !markQueue.contains(testParams))
            		    markQueue.add(testParams);
                }
            }
        }
    }

    /**
     * True when any neighbour is water, which the tree and palm code treats as being on the coast.
     */
    private boolean hasAdjacentEmpty(int index) {
        for (int i = 0; i < 6; i += 1) {
            if (neighborOffsets[i] + index > 0 && neighborOffsets[i] + index < 840
                    && hexes[neighborOffsets[i] + index].type == 0)
                return true;
        }

        return false;
    }

    /**
     * Whether index touches a hex of the current player in the selected territory; the hex itself
     * (offset 0) is not checked.
     */
    private boolean isAdjacentToSelected(int index) {
        for (int i = 0; i < 6; i += 1) {
            if (neighborOffsets[i] + index > 0 && neighborOffsets[i] + index < hexes.length
                    && hexes[neighborOffsets[i] + index].armies == currentPlayer
                    && hexes[neighborOffsets[i] + index].row == selectedTerritory)
                return true;
        }

        return false;
    }

    /**
     * Returns the live array, so changes by callers act on the board.
     */
    public HexagonModel[] getHexes() {
        return hexes;
    }

    public TerritoryModel[] getTerritories() {
        return territories;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public int[] getPlayerReserves() {
        return playerReserves;
    }

    public boolean[] getPlayerDone() {
        return playerDone;
    }

    public int getInitialUnits() {
        return initialUnits;
    }

    public int getSeed() {
        return seed;
    }

    public int getRound() {
        return round;
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public int getSelectedTerritory() {
        return selectedTerritory;
    }

    public Undo[] getUndoStack() {
        return undoStack;
    }

    public int[] getPlayerStates() {
        return playerStates;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isUndoSaved() {
        return undoSaved;
    }

    public boolean isCurrentPlayerDone() {
        return playerDone[currentPlayer];
    }

    /**
     * size of a territory holds its capital hex index.
     */
    public int getSelectedCapital() {
        return territories[selectedTerritory].size;
    }

    /**
     * Prepares a generated map for play: clears coins and flags, builds territories, grants
     * head-start income, then starts player 0's turn.
     */
    public void startGame() {
        for (int i = 0; i < 840; i += 1) {
            hexes[i].territoryId = 0;
            hexes[i].selected = false;
            hexes[i].visible = false;
        }

        ongoing = true;

        for (int i = 0; i < 6; i += 1) {
            playerDone[i] = false;
        }

        rebuildTerritories();

        // give every player a head start in income, more of it when more players take part
        currentPlayer = 0;

        // collectIncome works on currentPlayer, so the loop steps it through all six. Each call
        // adds a full round of income: 3 players get 1, 4 get 2, 5 get 3 and 6 get 4; 2 players
        // get none.
        while (currentPlayer < 6) {
            if (playerCount >= 6)
                collectIncome();

            if (playerCount >= 5)
                collectIncome();

            if (playerCount >= 4)
                collectIncome();

            if (playerCount >= 3)
                collectIncome();

            currentPlayer += 1;
        }

        ongoing = true;
        undoCount = 0;
        // round -1 and currentPlayer 6 make advanceTurn wrap at once to player 0 in round 0.
        round = -1;
        currentPlayer = 6;
        selectedTerritory = 0;

        advanceTurn();
    }

    /**
     * Builds a new island from seed: six players with player 0 human, resets, grows land from one
     * fixed hex, fills enclosed water, centres the island and hands out the land. All draws use
     * nextRandom, so the same seed gives the same map.
     */
    public void newGame(int seed, int initialUnits) {
        this.seed = seed;
        this.initialUnits = initialUnits;

        playerStates[0] = 1;
        playerStates[1] = 2;
        playerStates[2] = 2;
        playerStates[3] = 2;
        playerStates[4] = 2;
        playerStates[5] = 2;

        playerReserves[0] = initialUnits;
        playerReserves[1] = initialUnits;
        playerReserves[2] = initialUnits;
        playerReserves[3] = initialUnits;
        playerReserves[4] = initialUnits;
        playerReserves[5] = initialUnits;

        playerDone[0] = false;
        playerDone[1] = false;
        playerDone[2] = false;
        playerDone[3] = false;
        playerDone[4] = false;
        playerDone[5] = false;

        playerCount = 6;

        ongoing = true;

        seedRandom(seed);
        landCount = 0;

    	final int hex = 840;
    	final int conn = 6;
    	final int cols = 35;

    	// Target land count: seed / 2 + 160, capped at 349. Example: seed 100 gives 210, seed 500
    	// gives 410 and thus 349.
    	final int maxLand = seed / 2 + 160;
    	final int maxLand1 = maxLand > 349 ? 349 : maxLand;

    	// Allocates models on first use and marks every hex as water.
    	for (int i = 0; i < hex; i++) {
        	if (hexes[i] == null) hexes[i] = new HexagonModel();
        	if (i < 500 && territories[i] == null) territories[i] = new TerritoryModel();
        	hexes[i].type = 0;
    	}

    	expandLand(428, 30);

    	final int offsets[] = { -35, -17, 18, 35, 17, -18, 0 };

    	// grow the island from random land hexes until it is big enough
    	while (landCount < maxLand1) {
        	int r = (int) nextRandom(hex);

        	if (hexes[r].type != 1) continue;

        	// Scans the six directions from a random start; d ends as the last open direction in
        	// that order, and a land hex with no open side is skipped.
        	final int offset = (int) nextRandom(conn);
        	int d = -1;

        	for (int i = 0; i < conn; i++) {
        	    int dir = (i + offset) % conn;

                if (Useful.getColumnOffset(r + offsets[dir]) > 0
                    && Useful.getColumnOffset(r + offsets[dir]) < 31
                    && Useful.getRow(r + offsets[dir]) > 0
                    && Useful.getRow(r + offsets[dir]) < 23
                    && hexes[r + offsets[dir]].type == 0) d = dir;
        	}

        	if (d != -1) expandLand(r + offsets[d], 16);
    	}

    	// fill water hexes that are surrounded by land
        for (int i = cols; i < hex - cols; i++) {
        	if (hexes[i].type == 1) continue;

        	boolean full = true;

        	for (int j = 0; j < conn; j++) {
        		if (hexes[i + offsets[j]].type == 0) full = false;
        	}

        	if (full) {
        		hexes[i].type = 1;
        		landCount += 1;
        	}
    	}

    	// center the resulting island within its map bounds
    	int minx = 31;
    	int miny = 23;
    	int maxx = 0;
    	int maxy = 0;

    	for (int i = 0; i < hex; i++) {
        	if (hexes[i].type == 0) continue;

        	if (Useful.getColumnOffset(i) < minx) minx = Useful.getColumnOffset(i);
        	if (Useful.getColumnOffset(i) > maxx) maxx = Useful.getColumnOffset(i);
        	if (Useful.getRow(i) < miny) miny = Useful.getRow(i);
        	if (Useful.getRow(i) > maxy) maxy= Useful.getRow(i);
    	}

    	// Horizontal shift in hexes, from the bounding box. Example: columns 2..21 give (31 - 21 -
    	// 2) / 4 = 2.
    	final int pte        = (31 - maxx - minx) / 4;

    	if (pte > 0) {
        	for (int i = hex - 1; i >= 0; i--) {
            	// offsets[4] + offsets[5] is -1, so each hex copies the one pte places before it,
            	// moving land toward higher indexes; going downward reads each source before it is
            	// overwritten.
            	int n = i + (offsets[4] + offsets[5]) * pte;

            	hexes[i].type = n >= 0 ? hexes[n].type : 0;
        	}
        }
        else if (pte < 0) {
        	for (int i = 0; i < hex; i++) {
        	    // offsets[1] + offsets[2] is 1, so with negative pte each hex copies the one -pte
        	    // places after it; going upward reads each source before it is overwritten.
        	    int y = i - (offsets[1] + offsets[2]) * pte;

            	hexes[i].type = y < hex ? hexes[y].type : 0;
        	}
    	}

       	// Vertical shift in rows. Example: rows 2..17 give (23 - 17 - 2 + 1) / 2 = 2.
       	final int voff = (23 - maxy - miny + 1) / 2;

        if (voff > 0) {
        	for (int i = hex - 1; i >= 0; i--) {
            	// offsets[0] is -35, so each hex takes the hex voff rows earlier; downward order
            	// reads sources before they are written.
            	int j = i + offsets[0] * voff;
            	if (j >= 0)
                	hexes[i].type = hexes[j].type;
            	else
                	hexes[i].type = 0;
        	}
    	}
    	else if (voff < 0) {
        	for (int i = 0; i < hex; i++) {
            	// offsets[3] is 35, so with negative voff each hex takes the one -voff rows later.
            	int j = i - offsets[3] * voff;
            	if (j < hex)
                	hexes[i].type = hexes[j].type;
            	else
                	hexes[i].type = 0;
        	}
    	}

    	// Owners are assigned only after centring, since the shifts move type alone.
    	assignOwners(true);
	}



    /**
     * One AI step for a territory of player, whose capital is hex from. Each call spends waiting
     * units, refunds one squaddie, or clears all orders, so the repeated calls from autoAttack run
     * out.
     */
    public void aiMove(int player, int difficulty, int territory, int from) {
        DefenceDefender df = new DefenceDefender();

        int maxTier = 0;

        // highest level among the units waiting at the capital
        for (int i = 0; i < 4; i += 1) {
            if (hexes[from].neighbours[i] > 0 && (i + 1) > maxTier) {
                maxTier = i + 1;
            }
        }

        // with enough waiting squaddies and enough income, merge them into a stronger unit
        if (hexes[from].neighbours[0] >= 2 && (hexes[from].income - hexes[from].strength >= 3.4 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 6) && maxTier < 2
                && (hexes[from].borders[1] * 2 < hexes[from].borders[0] - 2 || hexes[from].borders[1] == 0)) {
            // These checks read the capital's coins (territoryId) and net income (income -
            // strength), and require few level-2 units compared with squaddies in borders. Net
            // income is an int, so >= 3.4 means at least 4. Example: 2 squaddies, net income 4, no
            // level-2 units: maxTier becomes 2.
            maxTier = 2;
        }

        if (hexes[from].neighbours[0] >= 3 && (hexes[from].income - hexes[from].strength >= 24 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 60) && maxTier < 3
                && (hexes[from].borders[2] * 4 < hexes[from].borders[0] - 4 || hexes[from].borders[2] == 0)) {
            // Level 3 from three squaddies, with higher coin and income bars and few level-3
            // units.
            maxTier = 3;
        }

        if (hexes[from].neighbours[0] >= 1 && hexes[from].neighbours[1] >= 1
                && (hexes[from].income - hexes[from].strength >= 17 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 50) && maxTier < 3
                && (hexes[from].borders[2] * 4 < hexes[from].borders[0] - 4 || hexes[from].borders[2] == 0)) {
            // Level 3 also from a squaddie plus a level-2 unit.
            maxTier = 3;
        }

        if (hexes[from].neighbours[0] >= 4 && (hexes[from].income - hexes[from].strength >= 92 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 322) && maxTier < 4
                && (hexes[from].borders[3] * 8 < hexes[from].borders[0] - 4 || hexes[from].borders[2] == 0)) {
            // Level 4 from four squaddies; the next two checks allow it from two level-2 units or
            // from a squaddie plus a level-3 unit.
            maxTier = 4;
        }

        if (hexes[from].neighbours[1] >= 2 && (hexes[from].income - hexes[from].strength >= 84 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 294) && maxTier < 4
                && (hexes[from].borders[3] * 8 < hexes[from].borders[0] - 4 || hexes[from].borders[2] == 0)) {
            maxTier = 4;
        }

        if (hexes[from].neighbours[0] >= 1 && hexes[from].neighbours[2] >= 1
                && (hexes[from].income - hexes[from].strength >= 68 || hexes[from].territoryId + (hexes[from].income - hexes[from].strength) > 238) && maxTier < 4
                && (hexes[from].borders[3] * 8 < hexes[from].borders[0] - 4 || hexes[from].borders[2] == 0)) {
            maxTier = 4;
        }

        // Fills stepX on every hex with the score for this territory.
        computeAiScores(player, difficulty, territory, maxTier);

        // looking for the best target tile that the units can take
        hexes[0].stepX  = -9999;

        // Hex 0 at -9999 is the starting candidate, so any scored hex can replace it; >= lets
        // later hexes win ties.
        int to = 0;

        for (int i = 35; i < 805; i += 1) {
            if (hexes[i].stepX >= hexes[to].stepX) {
                // Own hexes count as defence 0.
                if (hexes[i].armies == player) {
                    df.level = 0;
                }
                else {
                    df = getDefender(i);
                }

                // A hex is kept only if the best level on hand beats its defence.
                if (maxTier > df.level) {
                    to = i;
                }
            }
        }

        // df is recomputed because the loop leaves it set for the last hex examined, not for to.
        if (hexes[to].armies == player) {
            df.level = 0;
        }
        else {
            df = getDefender(to);
        }

        // no target at all: drop all orders
        if (hexes[to].stepX == -9999 || maxTier == 0) {
            for (int i = 0; i < 4; i += 1)
                hexes[from].neighbours[i] = 0;

            return;
        }

        // target not worth it: give back a squaddie trained this turn
        if (hexes[to].stepX <= 5 && hexes[from].flags > 0 && hexes[from].neighbours[0] > 0) {
            // flags counts squaddies trained this turn; giving one back returns its 10 coins.
            hexes[from].territoryId += 10;
            hexes[from].neighbours[0]--;
            hexes[from].flags--;

            return;
        }

        // own free land without threat: place the strongest unit
        if (hexes[to].armies == player && hexes[to].type == 1 && getThreatLevel(to, player) == 0) {
            // Tries the single strongest waiting unit first: level 4, then 3, 2, 1.
            if (tryUpgrade(territory, from, player, to, 0, 0, 0, 1))
                return;
            if (tryUpgrade(territory, from, player, to, 0, 0, 1, 0))
                return;
            if (tryUpgrade(territory, from, player, to, 0, 1, 0, 0))
                return;
            if (tryUpgrade(territory, from, player, to, 1, 0, 0, 0))
                return;

        } else {
            // otherwise, attack
            int ii = Math.max(getThreatLevel(to, player), df.level + 1);

            ii = Math.min(ii, maxTier);

            switch (ii) {
                case 0:
                case 1:
                    if (tryUpgrade(territory, from, player, to, 1, 0, 0, 0))
                        return;
                    break;
                case 2:
                    if (tryUpgrade(territory, from, player, to, 0, 1, 0, 0))
                        return;
                    if (tryUpgrade(territory, from, player, to, 2, 0, 0, 0))
                        return;
                    break;
                case 3:
                    if (tryUpgrade(territory, from, player, to, 0, 0, 1, 0))
                        return;
                    if (tryUpgrade(territory, from, player, to, 1, 1, 0, 0))
                        return;
                    if (tryUpgrade(territory, from, player, to, 3, 0, 0, 0))
                        return;
                    break;
                case 4:
                    if (tryUpgrade(territory, from, player, to, 0, 0, 0, 1))
                        return;
                    if (tryUpgrade(territory, from, player, to, 1, 0, 1, 0))
                        return;
                    if (tryUpgrade(territory, from, player, to, 0, 2, 0, 0))
                        return;
                    if (tryUpgrade(territory, from, player, to, 4, 0, 0, 0))
                        return;
                    break;
            }

            // fall back to the weakest unit that still beats the defence
            if (df.level <= 0 && tryUpgrade(territory, from,
                    player, to, 1, 0, 0, 0))
                return;
            if (df.level <= 1 && tryUpgrade(territory, from,
                    player, to, 0, 1, 0, 0))
                return;
            if (df.level <= 2 && tryUpgrade(territory, from,
                    player, to, 0, 0, 1, 0))
                return;
            if (df.level <= 3 && tryUpgrade(territory, from,
                    player, to, 0, 0, 0, 1))
                return;
        }

        // if none of this helped, we zero out all the attack orders
        for (int i = 0; i < 4; i += 1)
            hexes[from].neighbours[i] = 0;
    }

    public void setListener(IslandSelectionListener listener) {
        this.listener = listener;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /**
     * Keeps the given array itself, so later changes by the caller show here.
     */
    public void setPlayerReserves(int[] armies) {
        playerReserves = armies;
    }

    public void setHexes(HexagonModel[] hexes) {
        this.hexes = hexes;
    }

    public void setTerritories(TerritoryModel[] territories) {
        this.territories = territories;
    }

    public void setUndoStack(Undo[] undoStack) {
        this.undoStack = undoStack;

        // Slot 16, the checkpoint, then refers to the same Undo object as slot 0.
        this.undoStack[16] = this.undoStack[0];
    }

    public void setPlayerDone(boolean[] playerDone) {
        this.playerDone = playerDone;
    }

    /**
     * Counts capitals and units only, so a player holding just castles, trees or land is skipped
     * by advanceTurn.
     */
    public boolean hasUnits(int player) {
        if (playerStates[player] == 0)
            return false;

        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].armies == player
                    && (hexes[i].type == 5 || hexes[i].type == 10
                    || hexes[i].type == 11 || hexes[i].type == 12 || hexes[i].type == 13)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for a land hex of another owner touching territory; only row is compared, which is
     * unique per territory after a rebuild.
     */
    public boolean isAdjacentToTerritory(int player, int hex, int territory) {
        if (hexes[hex].type == 0 || hexes[hex].armies == player) return false;

        for (int i = 0; i < 6; i += 1) {
            if (hexes[hex + neighborOffsets[i]].row == territory) return true;
        }

        return false;
    }

    /**
     * Spends units waiting at capital hex (neighbours counts per level) and combines them into one
     * unit of level u1 + 2*u2 + 3*u3 + 4*u4. Callers always pass a combination worth 1 to 4.
     * Upkeep in strength is 2, 6, 18 or 54 per level. Example: two squaddies give level 2, with
     * strength -4 and then +6. The method returns true once units are spent, whether or not the
     * target qualified.
     */
    public boolean tryUpgrade(int territory, int hex, int player, int target,
            int upgrades1, int upgrades2, int upgrades3, int upgrades4) {
        if (hexes[hex].neighbours[0] >= upgrades1 && hexes[hex].neighbours[1] >= upgrades2
                && hexes[hex].neighbours[2] >= upgrades3 && hexes[hex].neighbours[3] >= upgrades4) {
            // Spends the inputs from both per-level counts and their upkeep; the new unit's upkeep
            // is added back below. Example: one squaddie and one level 2 make level 3: strength -2
            // -6 +18.
            hexes[hex].neighbours[0] -= upgrades1;
            hexes[hex].neighbours[1] -= upgrades2;
            hexes[hex].neighbours[2] -= upgrades3;
            hexes[hex].neighbours[3] -= upgrades4;

            hexes[hex].borders[0] -= upgrades1;
            hexes[hex].borders[1] -= upgrades2;
            hexes[hex].borders[2] -= upgrades3;
            hexes[hex].borders[3] -= upgrades4;

            hexes[hex].strength -= upgrades1 * 2 + upgrades2 * 6
                    + upgrades3 * 18 + upgrades4 * 54;

            int tier = upgrades1 + upgrades2 * 2
                    + upgrades3 * 3 + upgrades4 * 4;

            // borders then records the new unit; the levels must add up to 1..4 or this index
            // leaves the array.
            hexes[hex].borders[tier - 1]++;

            switch (tier - 1) {
                case 0:
                    hexes[hex].strength += 2;
                    break;
                case 1:
                    hexes[hex].strength += 6;
                    break;
                case 2:
                    hexes[hex].strength += 18;
                    break;
                case 3:
                    hexes[hex].strength += 54;
                    break;
            }

            // The unit is placed only on land inside the territory or on another owner's land
            // touching it; highlighted marks it as moved this turn. Any other target still uses up
            // the units.
            if (hexes[target].type != 0
                    && target >= 0
                    && target < 840
                    && (isAdjacentToTerritory(player, target,
                    territory) || hexes[target].row == territory)) {
                    hexes[target].type = 10 + tier - 1;
                    hexes[target].armies = player;

                    hexes[target].highlighted = true;
            }

            return true;
        }

        return false;
    }

    /**
     * Picks up an unmoved unit of the current player from the selected territory. The undo
     * snapshot is taken first so undo returns the unit; pendingAction holds its type and the hex
     * becomes free land. Fills cr with its flags and action 2.
     */
    boolean selectMovableUnit(int hex, ClickResponse cr) {
        if (hexes[hex].armies == currentPlayer
                && hexes[hex].row == selectedTerritory
                && hexes[hex].type >= 10 && hexes[hex].type <= 13
                && !hexes[hex].highlighted) {

            saveUndoState();

            pendingAction = hexes[hex].type;

            hexes[hex].type = 1;

            cr.flags |= 8;
            cr.flags |= 2;
            cr.flags |= 16;
            cr.action = 2;

            return true;
        }

        return false;
    }

    /**
     * Finds a capital site in territoryId by category: 0 free land, 1 grave, 2 tree or palm, 3
     * castle, 4 any hex. Picks the hex with most neighbours in the same territory, the first one
     * on ties, and returns -1 when no matching hex has such a neighbour.
     */
    public int findBestHexOfType(int territoryId, int type) {
        int bestHexId = -1;
        int bestHexContacts = 0;

        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].row == territoryId
                    && (type == 4 ||
                        (type == 3 && hexes[i].type == 8)
                        || type == 2
                        && (hexes[i].type == 3 || hexes[i].type == 4)
                        || type == 1 && hexes[i].type == 9
                        || type == 0 && hexes[i].type == 1)) {
                int contacts = 0;

                for (int j = 0; j < 6; j += 1) {
                    if (hexes[i + neighborOffsets[j]].row == territoryId) contacts += 1;
                }

                if (contacts > bestHexContacts) {
                    bestHexContacts = contacts;
                    bestHexId = i;
                }
            }
        }

        return bestHexId;
    }

    /**
     * Recomputes every territory from ownership. Ids are handed out from 1 in index order, so they
     * can change after any capture and must be re-read from a hex.
     */
    public void rebuildTerritories() {
        // step 1: reset and flood-fill all territories

        int territoryId = 0;

        for (int i = 0; i < 840; i += 1) {
            hexes[i].row = 0;
        }

        // Cleared entries make size 0 mean no capital; territory 0 is never handed out by the
        // flood fill.
        for (int i = 0; i < 500; i += 1) {
            if (territories[i] == null) territories[i] = new TerritoryModel();
            territories[i].owner = 0;
            territories[i].size = 0;
            territories[i].score = 0;
        }

        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].row == 0 && hexes[i].type != 0) {
                territoryId += 1;

                floodTerritory(i, territoryId);
            }
        }

        // second stage: capitals

        assignCapitals();

        // stage three: store the territory size at each capital

        for (int i = 0; i < 500; i += 1) {
            if (territories[i].size != 0) {
                // claimTerritory compares these stored sizes when two capitals meet in the next
                // rebuild.
                hexes[territories[i].size].column = territories[i].owner;
            }
        }
    }

    /**
     * Scores every hex in stepX for territory. maxLevel is the highest level the waiting units can
     * reach. Hexes left at -9999 are never chosen as targets.
     */
    public void computeAiScores(int player, int difficulty, int territory, int maxLevel) {
        DefenceDefender df = new DefenceDefender();

        // -9999 marks hexes that are never targets, including every hex outside the scan.
        for (int i = 0; i < 840; i += 1) {
            hexes[i].stepX = -9999;
        }

        int neighbourTerritory = 0;

        // Indexes 35..804 only, so one neighbour step stays inside the array.
        for (int i = 35; i < 805; i += 1) {
            if (hexes[i].row == territory) {
                // hexes of our own territory
                switch (hexes[i].type) {
                    // Capitals, castles, units and water of the own territory get no score.
                    case 5:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 0:
                        hexes[i].stepX = -9999;
                        break;
                    // free land and graves
                    case 1:
                    case 9:
                        hexes[i].stepX = 0;

                        if (hexes[i].type == 9)
                            hexes[i].stepX += 5;

                        // guard the coast against spreading palms
                        if (difficulty > 1 && hasAdjacentEmpty(i)) {
                            // +5 for every palm next to this coastal hex.
                            for (int j = 0; j < 6; j += 1) {
                                if (hexes[i + neighborOffsets[j]].type == 4)
                                if (difficulty > 1) hexes[i].stepX += 5;
                            }
                        }

                        // cover our border hexes
                        if (difficulty > 0) {
                            for (int j = 0; j < 6; j += 1) {
                                // +1 per own neighbour on the front, and 2 more at difficulty 2 or
                                // above when that neighbour has no defence.
                                if (hexes[i + neighborOffsets[j]].armies == player
                                        && hasEnemyNeighbor(i + neighborOffsets[j])) {
                                    hexes[i].stepX++;

                                    df = getDefender(i + neighborOffsets[j]);

                                    if (df.level == 0 && difficulty > 1) hexes[i].stepX += 2;
                                }
                            }
                        }

                        // Unseeded java.util.Random, so a hex with nothing to gain gets 0 to -7
                        // that differs between runs; the game seed does not fix it.
                        Random rand = new Random();

                        if (hexes[i].stepX == 0) {
                            hexes[i].stepX = - rand.nextInt(8);
                        }
                        break;

                    // our own trees
                    case 3:
                        // 100 when squaddies wait at the capital, 50 otherwise.
                        if (hexes[territories[territory].size].neighbours[0] > 0)
                            hexes[i].stepX = 100;
                        else
                            hexes[i].stepX = 50;
                        for (int j = 0; j < 6; j += 1) {
                            // ii counts trees around a free own neighbour, this tree included.
                            // refreshHexStates plants a tree on free land with two or more tree
                            // neighbours, so at exactly 2 clearing this tree stops that spread:
                            // +220; with more trees, +100.
                            int ii = 0;
                            if (hexes[i + neighborOffsets[j]].type == 1
                                    && hexes[i + neighborOffsets[j]].armies == hexes[i].armies) {
                                for (int jj = 0; jj < 6; jj += 1) {
                                    if (hexes[i + neighborOffsets[j]
                                            + neighborOffsets[jj]].type == 3) {
                                        ii += 1;
                                    }
                                }
                            }

                            if (ii == 2)
                                hexes[i].stepX += 220;
                            else if (ii > 2)
                                hexes[i].stepX += 100;
                        }
                        break;

                    // our own palms
                    case 4:
                        if (hexes[territories[territory].size].neighbours[0] > 0)
                            hexes[i].stepX = 100;
                        else
                            hexes[i].stepX = 50;

                        // +150 per free coastal own neighbour, the land refreshHexStates would
                        // turn into palm.
                        for (int j = 0; j < 6; j += 1) {
                            if (
                                    hasAdjacentEmpty(i + neighborOffsets[j])
                                    && hexes[i + neighborOffsets[j]].type == 1
                                    && hexes[i + neighborOffsets[j]].armies == hexes[i].armies)
                                hexes[i].stepX += 150;
                        }
                        break;
                }

                // -300 when the threat at the hex is above any level the waiting units can form.
                if (difficulty > 0 && maxLevel < getThreatLevel(i, player)) {
                    hexes[i].stepX -= 300;
                }
            }
            // enemy hexes next to our territory
            else if (isAdjacentToTerritory(player, i, territory)) {
                // An enemy or neutral hex touching the territory starts at 50.
                hexes[i].stepX = 50;

                boolean flag;

                // joining a small territory of ours
                if (difficulty > 0) {
                    flag = false;
                    for (int j = 0; j < 6; j += 1)
                        if (flag == false
                                && hexes[i + neighborOffsets[j]].armies == player
                                && hexes[i + neighborOffsets[j]].row != territory
                                && territories[hexes[i + neighborOffsets[j]].row].owner <= 1) {
                            // owner <= 1 means a one-hex territory; flag limits each bonus to once
                            // per hex.
                            hexes[i].stepX += 20;

                            flag = true;
                        }
                }

                // joining another territory of ours
                if (difficulty > 0) {
                    flag = false;

                    for (int j = 0; j < 6; j += 1) {
                        if (
                                flag == false
                                && hexes[i + neighborOffsets[j]].armies == player
                                && hexes[i + neighborOffsets[j]].row != territory
                                && territories[hexes[i + neighborOffsets[j]].row].owner > 1) {
                            // Linking to another own territory of two or more hexes is worth +100.
                            hexes[i].stepX += 100;

                            flag = true;
                        }
                    }
                }

                // protecting our castles and capitals
                if (difficulty > 1) {
                    // The same flag is carried into the capital check, so a hex next to both gets
                    // only the castle's +35.
                    flag = false;

                    for (int j = 0; j < 6; j += 1) {
                        if (flag == false
                                && hexes[i + neighborOffsets[j]].armies == player
                                && hexes[i + neighborOffsets[j]].type == 8) {
                            hexes[i].stepX += 35;
                            flag = true;
                        }
                    }

                    for (int j = 0; j < 6; j += 1) {
                        if (flag == false
                                && hexes[i + neighborOffsets[j]].armies == player
                                && hexes[i + neighborOffsets[j]].type == 5) {
                            hexes[i].stepX += 25;
                            flag = true;
                        }
                    }
                }

                // two separate contacts with the same territory of ours
                if (difficulty > 1) {
                    // contacts counts own neighbours in the territory of the first one found. The
                    // six pair tests reject any two adjacent own neighbours, so +50 goes only when
                    // the two contacts are apart.
                    int contacts = 0;

                    for (int j = 0; j < 6; j += 1) {
                        if (hexes[i + neighborOffsets[j]].armies == player) {
                            if (contacts == 0) neighbourTerritory = hexes[i + neighborOffsets[j]].row;

                            if (neighbourTerritory == hexes[i + neighborOffsets[j]].row) contacts++;
                        }
                    }

                    if (contacts == 2
                            && (hexes[i + neighborOffsets[0]].armies != player || hexes[i + neighborOffsets[1]].armies != player)
                            && (hexes[i + neighborOffsets[1]].armies != player || hexes[i + neighborOffsets[2]].armies != player)
                            && (hexes[i + neighborOffsets[2]].armies != player || hexes[i + neighborOffsets[3]].armies != player)
                            && (hexes[i + neighborOffsets[3]].armies != player || hexes[i + neighborOffsets[4]].armies != player)
                            && (hexes[i + neighborOffsets[4]].armies != player || hexes[i + neighborOffsets[5]].armies != player)
                            && (hexes[i + neighborOffsets[5]].armies != player || hexes[i + neighborOffsets[0]].armies != player))
                        hexes[i].stepX += 50;
                }

                if (hexes[i].armies == player)
                    df.level = 0;
                else
                    df = getDefender(i);

                // The level needed to take this hex. The bonuses favour levels already waiting at
                // our capital, which is territories[territory].size.
                int ii = Math.max(df.level + 1, getThreatLevel(i, player));

                // Example: defence 1 and threat 0 need level 2, worth +100 if a level 2 or higher
                // waits at the capital, else +10.
                switch (ii) {
                    case 0:
                    case 1:
                        hexes[i].stepX += 125;
                        break;
                    case 2:
                        if (hexes[territories[territory].size].neighbours[1] > 0
                                || hexes[territories[territory].size].neighbours[2] > 0
                                || hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 100;
                        else
                            hexes[i].stepX += 10;
                        break;

                    case 3:
                        if (hexes[territories[territory].size].neighbours[2] > 0
                                || hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 75;
                        else
                            hexes[i].stepX += 10;
                        break;

                    case 4:
                        if (hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 50;
                        else
                            hexes[i].stepX += 10;
                        break;
                }

                // Bonuses by what stands on the hex, larger when a level able to take it is
                // waiting.
                switch (hexes[i].type) {
                    case 3:
                        hexes[i].stepX += 20;
                        break;
                    case 4:
                        if (difficulty > 0) for (int j = 0; j < 6; j += 1) {
                            if (hexes[i + neighborOffsets[j]].type == 1 && hexes[i + neighborOffsets[j]].armies == player
                                    && hasAdjacentEmpty(i + neighborOffsets[j]))
                                hexes[i].stepX += 50;
                        }
                        break;
                    case 5:
                        // territoryId on a capital holds its coins; a capital with coins is worth
                        // +120 when a unit of level 2 or more waits.
                        if (hexes[i].territoryId > 0) {
                            if (hexes[territories[territory].size].neighbours[1] > 0
                                    || hexes[territories[territory].size].neighbours[2] > 0 ||
                                    hexes[territories[territory].size].neighbours[3] > 0)
                                hexes[i].stepX += 120;
                            else
                                hexes[i].stepX -= 15;
                        }
                        else
                            hexes[i].stepX -= 25;
                        break;
                    case 8:
                        if (hexes[territories[territory].size].neighbours[2] > 0 ||
                                hexes[territories[territory].size].neighbours[3] > 0) {
                            hexes[i].stepX += 150;
                        }
                        else
                            hexes[i].stepX -= 10;
                        break;
                    case 9:
                        hexes[i].stepX += 5;
                        break;
                    case 10:
                        if (hexes[territories[territory].size].neighbours[1] > 0
                                || hexes[territories[territory].size].neighbours[2] > 0
                                || hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 130;
                        else
                            hexes[i].stepX -= 20;
                        break;
                    case 11:
                        if (hexes[territories[territory].size].neighbours[2] > 0
                                || hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 150;
                        else
                            hexes[i].stepX -= 30;
                        break;
                    case 12:
                        if (hexes[territories[territory].size].neighbours[3] > 0)
                            hexes[i].stepX += 170;
                        else
                            hexes[i].stepX -= 40;
                        break;
                }

                // bonus for attacking smaller territories
                if (territories[hexes[i].row].owner * 4 < territories[territory].owner)
                    hexes[i].stepX += 20;
                else
                if (territories[hexes[i].row].owner * 2 < territories[territory].owner)
                    hexes[i].stepX += 10;
                else
                    if (territories[hexes[i].row].owner < territories[territory].owner)
                    hexes[i].stepX += 5;

                // +8 for each own front neighbour whose defence is below the threat at this hex.
                if (difficulty > 0)
                    for (int j=0; j < 6; j+= 1) {
                        df = getDefender(i + neighborOffsets[j]);

                        if (hexes[i + neighborOffsets[j]].armies == player
                                && hasEnemyNeighbor(i + neighborOffsets[j])
                                && df.level < getThreatLevel(i, player)
                                ) {
                            hexes[i].stepX += 8;
                        }
                    }

                // +20 for each own neighbour at difficulty 2 or above.
                if (difficulty > 1)
                    for (int j=0; j < 6; j+= 1) {
                        if (hexes[i + neighborOffsets[j]].armies == player)
                            hexes[i].stepX += 20;
                    }

                // avoid hexes the enemy can take back right away
                if (getThreatLevel(i, player) > maxLevel && getThreatLevel(i, player) >= territories[territory].score)
                    hexes[i].stepX -= 200;
            }
        }
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setPlayerStates(int[] playerStates) {
        this.playerStates = playerStates;
    }

    /**
     * True for an unmoved hex of the current player unless that player is computer-run.
     */
    public boolean canAct(int hex) {
        return !hexes[hex].highlighted && hexes[hex].armies == currentPlayer && playerStates[currentPlayer] != 2;
    }

    /**
     * Gives each territory of two or more hexes without a capital a new one, preferring free land,
     * then graves, trees or palms, castles, any hex. In a connected territory every hex has a
     * neighbour inside it, so category 4 finds one. The new capital starts with no coins, income,
     * upkeep or waiting units.
     */
    public void assignCapitals() {
	    for (int i = 0; i < 500; i += 1) {
        	if (territories[i].owner > 1) {
        		if (territories[i].size == 0) {
        			int hex = findBestHexOfType(i, 0);

        			if (hex == -1) hex = findBestHexOfType(i, 1);
        			if (hex == -1) hex = findBestHexOfType(i, 2);
        			if (hex == -1) hex = findBestHexOfType(i, 3);
        			if (hex == -1) hex = findBestHexOfType(i, 4);

        			territories[i].size = hex;
        			hexes[territories[i].size].type = 5;
        			hexes[territories[i].size].territoryId = 0;
        			hexes[territories[i].size].income = 0;
        			hexes[territories[i].size].strength = 0;
        			hexes[territories[i].size].flags = 0;

        			for (int j = 0; j < 4; j += 1) {
        			    hexes[territories[i].size].neighbours[j] = 0;
        			    hexes[territories[i].size].borders[j] = 0;
        			}

        			hexes[territories[i].size].column = territories[i].owner;
        		}
        	} else if (territories[i].owner == 1) {
        		// One-hex territory: size points at the hex itself and its coins are cleared, so
        		// code reading a territory's capital reads this hex.
        		int hex = 0;

        		while (hexes[hex].row != i) hex++;

        		hexes[hex].territoryId = 0;
        		territories[i].size = hex;

        		// a capital left alone turns into a tree
        		if (hexes[hex].type == 5) {
        			if (hasAdjacentEmpty(hex)) {
        				hexes[hex].type = 4;
        			} else {
        				hexes[hex].type = 3;
        			}
        		}
        	}
	    }
    }

    /**
     * Rebuilds first so capital indices are current, clears all orders, then pulls units into
     * per-level counts at their capital. difficulty is the player's playerReserves value: 0..3
     * give 40, 60, 80 or 100 percent. Units left in place are marked as moved.
     */
    public void distributeReinforcements(int player, int difficulty) {
        rebuildTerritories();

        for (int i = 0; i < 840; i += 1) {
            for (int j = 0; j < 4; j += 1) {
                hexes[i].neighbours[j] = 0;
                hexes[i].borders[j] = 0;
            }

            hexes[i].flags = 0;
        }

        // Unseeded, so which units stay in place differs between runs.
        Random random = new Random();

        // pull units back to their capital, more often on higher difficulty
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].type >= 10 && hexes[i].type <= 13 && !hexes[i].highlighted && hexes[i].armies == player) {
                if (difficulty == 0 && random.nextInt(100) < 40 ||
                        difficulty == 1 && random.nextInt(100) < 60 ||
                        difficulty == 2 && random.nextInt(100) < 80 ||
                        difficulty == 3) {
                    // neighbours and borders both receive the unit at its level; tryUpgrade later
                    // spends from both.
                    hexes[territories[hexes[i].row].size].neighbours[hexes[i].type - 10]++;
                    hexes[territories[hexes[i].row].size].borders[hexes[i].type - 10]++;

                    hexes[i].type = 1;
                }
                else {
                    hexes[i].highlighted = true;
                }
            }
        }

        // Skips one-hex territories and those of other players.
        for (int i = 0; i < 500; i++) {
            if (hexes[territories[i].size].armies != player || territories[i].owner <= 1) continue;

            // train squaddies unless the capital is saving up
            while (hexes[territories[i].size].territoryId >= 10 && !hexes[territories[i].size].selected || hexes[territories[i].size].territoryId >= 25) {
                // Each squaddie costs 10 coins and adds 2 upkeep; flags lets aiMove refund it.
                // Example: 37 coins train 3 and leave 7, but while saving (selected) training
                // stops below 25: 37 to 27 to 17, 2 squaddies.
                hexes[territories[i].size].neighbours[0]++;
                hexes[territories[i].size].borders[0]++;
                hexes[territories[i].size].territoryId -= 10;
                hexes[territories[i].size].strength += 2;
                hexes[territories[i].size].flags++;
            }
        }
    }

    public void setUndoSaved(boolean undoSaved) {
        this.undoSaved = undoSaved;
    }

    /**
     * 10 coins buy a level-1 unit (see raiseLevel); only a human player's hex counts.
     */
    public boolean hasEnoughCoins(int hex) {
        return hexes[hex].territoryId >= 10 && hexes[hex].armies == currentPlayer && playerStates[hexes[hex].armies] == 1;
    }

    /**
     * Adds one round of income for currentPlayer at each territory's capital: +1 coin per land hex
     * that is not a tree or palm, minus unit upkeep 2, 6, 18 or 54 by level, and records income
     * and upkeep there. Example: 8 hexes with one level-2 unit and 5 coins end at 5 + 8 - 6 = 7.
     */
    public int collectIncome() {
        for (int i = 0; i < 840; i += 1) {
            // startCoins keeps the balance before this round.
            if (hexes[i].type == 5 && hexes[i].armies == currentPlayer) hexes[i].startCoins = hexes[i].territoryId;
        }

        // Clears last round's totals on all the player's hexes, capitals included.
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].armies == currentPlayer) {
                hexes[i].income = 0;
                hexes[i].strength = 0;
            }
        }

        // every hex without a tree earns one coin, units cost their upkeep
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].type != 0 && hexes[i].type != 3 && hexes[i].type != 4 && hexes[i].armies == currentPlayer) {
                // Clearing highlighted lets units move again this turn.
                hexes[i].highlighted = false;
                hexes[territories[hexes[i].row].size].territoryId++;

                hexes[territories[hexes[i].row].size].income++;

                switch (hexes[i].type) {
                    case 10:
                        hexes[territories[hexes[i].row].size].territoryId -= 2;
                        hexes[territories[hexes[i].row].size].strength += 2;
                        break;
                    case 11:
                        hexes[territories[hexes[i].row].size].territoryId -= 6;
                        hexes[territories[hexes[i].row].size].strength += 6;
                        break;
                    case 12:
                        hexes[territories[hexes[i].row].size].territoryId -= 18;
                        hexes[territories[hexes[i].row].size].strength += 18;
                        break;
                    case 13:
                        hexes[territories[hexes[i].row].size].territoryId -= 54;
                        hexes[territories[hexes[i].row].size].strength += 54;
                        break;
                }

                // Caps the running balance at 30000.
                if (hexes[territories[hexes[i].row].size].territoryId > 30000) hexes[territories[hexes[i].row].size].territoryId = 30000;
            }
        }

        // bankrupt or capital-less territories: their units die and leave graves
        for (int i = 0; i < 500; i += 1) {
            // Kept: territories of two or more hexes whose balance is not negative. Otherwise the
            // current player's units in it become graves (type 9) and the balance at size is set
            // to 0. Example: 5 coins, 8 hexes and one level-3 unit give 5 + 8 - 18 = -5.
            if (territories[i].owner > 1 && (!(hexes[territories[i].size].territoryId < 0))) continue;

            for (int j = 0; j < 840; j += 1) {
                if (hexes[j].row == i && hexes[j].armies == currentPlayer && hexes[j].type >= 10 && hexes[j].type <= 13) {
                    hexes[j].type = 9;
                }
            }

            hexes[territories[i].size].territoryId = 0;
        }

        int income = 0;

        // Only capitals carry income after the reset, so this sums the player's earning hexes.
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].armies == currentPlayer) income += hexes[i].income;
        }

        return Math.max(0, income);
    }

    public int getHexType(int i) {
        return hexes[i].type;
    }

    /**
     * One step of a computer turn: the first territory of player with waiting units gets one
     * aiMove and territories are rebuilt, returning 0. When none has units waiting, balanceArmies
     * builds castles and 500 is returned.
     */
    public int autoAttack(int player, int difficulty) {
        boolean possible = false;

        for (int i = 0; i < 500 && !possible; i += 1) {
            int si = territories[i].size;

            // owner > 1 skips one-hex territories, and si is the capital.
            if (hexes[si].armies == player && territories[i].owner > 1
                    && (hexes[si].neighbours[0] > 0
                    || hexes[si].neighbours[1] > 0 || hexes[si].neighbours[2] > 0 || hexes[si].neighbours[3] > 0)) {
                aiMove(player, difficulty, i, si);

                rebuildTerritories();

                possible = true;
            }
        }

        // a move was made; 500 signals that nothing is left to do
        if (possible) return 0;

        balanceArmies(player, difficulty);

        return 500;
    }

    public int getHexOwner(int i) {
        return hexes[i].armies;
    }

    /**
     * Returns the highest unit level among other owners' territories next to i when it beats i's
     * best same-owner defence, else 0. Own neighbours give their unit level, 1 for a capital and 2
     * for a castle; i itself is not counted. Example: an own castle beside i and an enemy
     * territory of score 3 give 3; score 2 gives 0.
     */
    public int getThreatLevel(int i, int player) {
        int maxTier = 0;
        int highest = 0;

        for (int j = 0; j < 6; j += 1) {
            if (hexes[i + neighborOffsets[j]].type != 0) {
                if (hexes[i + neighborOffsets[j]].armies == player) {
                    if (hexes[i + neighborOffsets[j]].type >= 10 && hexes[i + neighborOffsets[j]].type <= 13 && maxTier < hexes[i + neighborOffsets[j]].type - 10 + 1)
                        maxTier = hexes[i + neighborOffsets[j]].type - 10 + 1;

                    if (hexes[i + neighborOffsets[j]].type == 5 && maxTier == 0)
                        maxTier = 1;

                    if (hexes[i + neighborOffsets[j]].type == 8 && maxTier <= 1)
                        maxTier = 2;
                }
                else {
                    if (territories[hexes[i + neighborOffsets[j]].row].score > highest)
                        highest = territories[hexes[i + neighborOffsets[j]].row].score;
                }
            }
        }
        if (maxTier >= highest)
            return 0;
        else
            return highest;
    }

    /**
     * Passes play to the next player who still has a capital or unit, wrapping into a new round
     * after the last seat; refreshHexStates runs for every player stepped to, skipped ones
     * included.
     */
    public void advanceTurn() {
        cooldown = 0;
        undoCount = 0;

        if (ongoing) {
            do {
                currentPlayer++;

                if (currentPlayer >= playerCount) startNewRound() ;

                refreshHexStates();
            } while (!hasUnits(currentPlayer));

            // Territories, income and the checkpoint are prepared before play, so
            // restoreCheckpoint returns to the state after income.
            rebuildTerritories();

            collectIncome();

            selectedTerritory = 0;
            pendingAction = 0;
            undoCount = 0;
            saveCheckpoint();

            // Computer and surrendered players get units pulled in and squaddies trained now;
            // isTurnOver then plays their moves.
            if (playerStates[currentPlayer] == 2 || playerDone[currentPlayer]) {
                rebuildTerritories();
                distributeReinforcements(currentPlayer, playerReserves[currentPlayer]);
            }
        }
    }

    public void startNewRound() {
        currentPlayer = 0;
        round++;
    }

    /**
     * Builds castles for player's territories until none qualifies or can be paid, rescoring after
     * each since a castle changes defence. It also sets selected on capitals that should save
     * coins, which the next distributeReinforcements reads.
     */
    public void balanceArmies(int player, int difficulty) {
        DefenceDefender df = new DefenceDefender();

        boolean end = false;

        while (!end) {
            for (int i = 0; i < 840; i += 1) {
                // tint holds the exposure score and is rebuilt on each pass.
                hexes[i].tint = 0;

                if (hexes[i].armies == player)
                hexes[i].selected = false;
            }

            // rate how exposed each free hex of ours is
            for (int i = 35; i < 805; i += 1) {
                if (hexes[i].armies != player) continue;

                if (hexes[i].type != 1) continue;

                    // Offsets include 0, so the hex rates itself and its neighbours: an own hex
                    // with defence below 2 adds 10 if next to an enemy territory of score above 1,
                    // else 1; another owner's hex in a territory of two or more hexes adds 1.
                    for (int j = 0; j < 7; j += 1) {
                        if (hexes[i + neighborOffsets[j]].armies == player) {
                            boolean enemyStrong = false;

                            for (int jj = 0; jj < 6; jj += 1) {
                                if (hexes[i + neighborOffsets[j]
                                        + neighborOffsets[jj]].armies != hexes[i].armies
                                        && hexes[i + neighborOffsets[j]
                                        + neighborOffsets[jj]].type != 0
                                && territories[hexes[i + neighborOffsets[j]
                                                + neighborOffsets[jj]].row].score > 1) {
                                    enemyStrong = true;
                                }
                            }

                            df = getDefender(i + neighborOffsets[j]);

                            // Already covered by a castle or a unit of level 2 or more: adds
                            // nothing.
                            if (df.level >= 2) continue;

                            if (enemyStrong)
                                hexes[i].tint += 10;
                            else
                                hexes[i].tint += 1;
                        }
                        else {
                            if (hexes[i + neighborOffsets[j]].type == 0) continue;

                            if (territories[hexes[i + neighborOffsets[j]].row].owner <= 1) continue;

                            hexes[i].tint += 1;
                        }
                    }

                // next to strong enemies a castle would not hold
                if (hasEnemyNeighbor(i) && difficulty > 0) {
                    for (int j = 0; j < 6; j += 1) {
                        if (hexes[i + neighborOffsets[j]].type == 0) continue;

                        if (hexes[i + neighborOffsets[j]].armies == hexes[i].armies) continue;

                        if (territories[hexes[i + neighborOffsets[j]].row].score >= 3)
                            hexes[i].tint = 0;
                    }
                }
            }

            end = true;

            // Per own territory of two or more hexes, picks its most exposed hex; hex 0 with tint
            // 0 is the fallback, so only a positive score can win.
            for (int i = 0; i < 500; i += 1) {
                if (hexes[territories[i].size].armies != player || territories[i].owner <= 1) continue;

                hexes[0].tint = 0;

                int t = 0;

                for (int j = 35; j < 805; j += 1) {
                    if (hexes[j].row == i
                            && hexes[j].tint > hexes[t].tint)
                        t = j;
                }

                // build a castle on the most exposed hex
                if (hexes[t].tint >= 30 &&
                        hexes[territories[i].size].territoryId >= 15)
                {
                    // A castle costs 15 coins, as in buyCastle. Example: the hex and two own
                    // neighbours, all undefended next to a score-2 enemy, give 30 and qualify.
                    hexes[territories[i].size].territoryId -= 15;

                    hexes[t].type = 8;

                    end = false;
                }

                // let the capital save its coins instead of training squaddies
                if (difficulty > 1 && (hexes[territories[i].size].territoryId + (hexes[territories[i].size].income - hexes[territories[i].size].strength) * 3 >= 15
                            || hexes[territories[i].size].income > hexes[territories[i].size].strength + 3 && territories[i].owner > 20)) {
                    // Example at difficulty 2: 6 coins and net income 3 give 6 + 9 = 15, so
                    // distributeReinforcements trains only while 25 or more coins remain.
                    hexes[territories[i].size].selected = true;
                }
            }
        }
    }

    public boolean isInSelectedTerritory(int hex) {
        return hexes[hex].type != 0 && hexes[hex].armies == currentPlayer && hexes[hex].row == selectedTerritory;
    }

    /**
     * Start-of-turn growth on currentPlayer's land. visible marks hexes changed in this call and
     * is cleared on the player's other hexes, so a new tree or palm does not seed others in the
     * same call.
     */
    public void refreshHexStates() {
        // graves of the current player turn into trees
        for (int hex = 35; hex < 805; hex++) {
            if (hexes[hex].armies == currentPlayer) {
                if (hexes[hex].type == 9) {
                    if (hasAdjacentEmpty(hex)) {
                        hexes[hex].type = 4;
                    } else {
                        hexes[hex].type = 3;
                    }

                    hexes[hex].visible = true;
                } else {
                    hexes[hex].visible = false;
                }
            }
        }

        // trees spread onto free land; new trees do not spread this turn
        for (int hex = 35; hex < 805; hex++) {
            // Free coastal land next to an older palm becomes a palm.
            if (hexes[hex].type == 1 && hexes[hex].armies == currentPlayer) {
                for (int i = 0; i < 6; i++) {
                    if (hexes[neighborOffsets[i] + hex].type == 0) {
                        for (int j = 0; j < 6; j++) {
                            if (hexes[neighborOffsets[j] + hex].type == 4 && !hexes[neighborOffsets[j] + hex].visible) {
                                hexes[hex].type = 4;
                                hexes[hex].visible = true;
                            }
                        }
                    }
                }

                // Two or more older tree neighbours make it a tree; this also runs on a hex that
                // just became a palm.
                int trees = 0;

                for (int j = 0; j < 6; j++) {
                    if (hexes[neighborOffsets[j] + hex].type == 3 && !hexes[neighborOffsets[j] + hex].visible) {
                        trees++;
                    }
                }

                if (trees >= 2) {
                    hexes[hex].type = 3;
                    hexes[hex].visible = true;
                }
            }
        }
    }

    /**
     * True when a unit is carried and hex is land outside the selected territory, touching it,
     * with defence below the unit's level; any owner counts, the player's own other territories
     * included. Example: carrying 11 (level 2) beats defence 0 or 1.
     */
    public boolean isValidAttackTarget(int hex) {
        if (pendingAction == 0 || pendingAction == 8 || hexes[hex].type == 0 || hexes[hex].row == selectedTerritory)
            return false;

        boolean adjacent = false;

        for (int i = 0; i < 6; i += 1) {
            if (hexes[hex + neighborOffsets[i]].row == selectedTerritory)
                adjacent = true;
        }

        return adjacent && getDefender(hex).level < pendingAction - 10 + 1;
    }

    /**
     * Selects the territory of hex, or of fallbackHex when nothing is carried. If something was
     * carried, undo steps are replayed until pendingAction is 0, then the new selection is put
     * back because undo restores the old one.
     */
    public boolean trySelectTerritory(int hex, int fallbackHex) {
        if (!ongoing) return false;

        boolean success = selectOwnTerritory(hex);

        if (!success && pendingAction == 0 && fallbackHex != -1)
            success = selectOwnTerritory(fallbackHex);

        if (success) {
            if (pendingAction != 0) {
                int t = selectedTerritory;

                while (pendingAction != 0) undo();

                selectedTerritory = t;
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Handles a click: with an action pending it places it on hex or fallbackHex, otherwise it
     * tries to pick up a unit. success is true only when a capture ends the game.
     */
    public ClickResponse onHexClicked(int hex, int fallbackHex) {
        ClickResponse response = new ClickResponse();

        response.success = false;

        // if called when there is a pending action:
        if (pendingAction != 0) {
            // Falls back when the click is on water or does not touch the selected territory.
            if (!isAdjacentToSelected(hex) || hexes[hex].type == 0)
            hex = fallbackHex;

            if (!canPlacePending(hex, response)) return response;

            // Snapshot after validation, so a refused click adds no undo step.
            saveUndoState();

            if (hexes[hex].armies == currentPlayer) {
                // Clearing a tree, palm or grave uses up the unit's move.
                if (hexes[hex].type == 3 || hexes[hex].type == 4 || hexes[hex].type == 9) {
                    response.action = 6;
                    hexes[hex].highlighted = true;
                    hexes[hex].type = pendingAction;
                }
                else {
                    if (hexes[hex].type >= 10 && hexes[hex].type <= 13) {
                        response.action = 3;
                        // Merge adds the carried level: type 10 plus a carried 11 gives 10 + 2 =
                        // 12, level 3.
                        hexes[hex].type += pendingAction - 10 + 1;
                    }
                    else {
                        response.action = 1;
                        // Placing on free land leaves highlighted as it was.
                        hexes[hex].type = pendingAction;
                    }
                }

                response.flags |= 8;
                response.flags |= 2;
                response.flags |= 16;
            }
            else {
                // action records what was taken: 6 tree or palm, 7 capital, 8 castle, 5 unit, 1
                // other land.
                switch (hexes[hex].type) {
                    case 3:
                    case 4:
                        response.action = 6;
                        break;
                    case 5:
                        response.action = 7;
                        break;
                    case 8:
                        response.action = 8;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        response.action = 5;
                        break;
                    default:
                        response.action = 1;
                        break;
                }

                hexes[hex].type = pendingAction;
                hexes[hex].armies = currentPlayer;
                hexes[hex].highlighted = true;

                response.flags |= 8;
                response.flags |= 4;
                response.flags |= 1;
                response.flags |= 16;

                // A capture can split or join territories, so ids are rebuilt and the selection
                // re-read from the taken hex.
                rebuildTerritories();

                selectedTerritory = hexes[hex].row;

                response.success = isGameOver();
            }

            pendingAction = 0;
        }
        else {
            selectMovableUnit(hex, response);
        }

        return response;
    }

    /**
     * For a computer-run, surrendered or cooling-down player, runs one autoAttack step per call
     * and returns true once nothing is left, clearing selection and cooldown. A human turn without
     * cooldown returns false.
     */
    public boolean isTurnOver() {
        if (!ongoing) return false;

        if (playerStates[currentPlayer] == 2 ||
                playerDone[currentPlayer] ||
                cooldown > 0) {
            int flag = autoAttack(currentPlayer, playerReserves[currentPlayer]);

            if (flag == 500) {
                selectedTerritory = 0;
                cooldown = 0;
                return true;
            }
        }
        return  false;
    }

    /**
     * Neighbouring water never counts as an enemy.
     */
    public boolean hasEnemyNeighbor(int hex) {
        if (hexes[hex].type == 0) return false;

        for (int i = 0; i < 6; i += 1) {
            if (hexes[hex + neighborOffsets[i]].type != 0
        		    && hexes[hex + neighborOffsets[i]].armies != hexes[hex].armies)
        		return true;
        }

        return false;
    }

    /**
     * level is 1 for a capital, 2 for a castle and the unit level for a unit, or the strongest of
     * these among same-owner neighbours. hex is the hex providing it, or the given hex itself when
     * nothing nearby is stronger.
     */
    public DefenceDefender getDefender(int hex) {
        DefenceDefender df = new DefenceDefender();
        df.hex = hex;

        int maxTier = 0;

        switch (hexes[hex].type) {
            case 5:
            maxTier = 1;
            break;
            case 8:
            maxTier = 2;
            break;
            case 10:
            case 11:
            case 12:
            case 13:
            maxTier = hexes[hex].type - 10 + 1;
            break;
        }

        // Bounds-checked and free of side effects, unlike getDefenceLevel; a tie keeps the earlier
        // provider.
        for (int i = 0; i < 6; i += 1) {
            if (neighborOffsets[i] + hex > 0
        		    && neighborOffsets[i] + hex < hexes.length
        		    && hexes[neighborOffsets[i] + hex].armies == hexes[hex].armies) {
        		switch (hexes[neighborOffsets[i] + hex].type) {
                    case 5:
                    if (maxTier < 1) {
                        maxTier = 1;
                        df.hex = neighborOffsets[i] + hex;
                    }
                    break;
                    case 8:
                    if (maxTier < 2) {
                        maxTier = 2;
                        df.hex = neighborOffsets[i] + hex;
                    }
                    break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    if (hexes[neighborOffsets[i] + hex].type - 10 + 1 > maxTier) {
                        maxTier = hexes[neighborOffsets[i] + hex].type - 10 + 1;
                        df.hex = neighborOffsets[i] + hex;
                    }
                    break;
                }
            }
        }

        df.level = maxTier;

        return df;
    }

    public boolean isHumanTurn() {
        return playerStates[currentPlayer] == 1;
    }

    public boolean hasSelection() {
        return selectedTerritory > 0;
    }


    // selects the territory of the hex and regroups its free units around that hex
    public boolean marchTo(int hex) {
        if (hexes[hex].type == 0 || hexes[hex].armies != currentPlayer)
            return false;

        boolean selectionChanged;

        // Reselecting is skipped when the hex is already in the selected territory; otherwise
        // trySelectTerritory may also take back a carried action.
        if (selectedTerritory != 0 && hexes[hex].row == selectedTerritory)
            selectionChanged = false;
        else
            selectionChanged = trySelectTerritory(hex, -1);

        if (selectedTerritory == 0) return false;

        int[] counters = new int[4];

        for (int i = 0; i < 4; i++) counters[i] = 0;

        // Lifts every unmoved unit of the territory into counters. Each leaves free land inside
        // the territory, so the placement below finds a spot for every unit.
        for (int i= 0; i < 840; i++) {
            if (hexes[i].type >= 10 && hexes[i].type <= 13 && !hexes[i].highlighted && hexes[i].row == selectedTerritory) {
                counters[hexes[i].type - 10]++;
                hexes[i].type = 1;
            }
        }

        if (counters[0] == 0 && counters[1] == 0 && counters[2] == 0 && counters[3] == 0)
            return selectionChanged;

        int[] distances = new int[840];

        for (int i=0; i< 840; i++) distances[i] = 9999;

        // distances starts at 9999 so that the pruning in calcDistance leaves shortest step counts
        // inside the territory. Hexes outside keep 9999 and are never picked below.
        calcDistance(hex, 0, distances);

        // place the strongest units closest to the hex
    	for (int tier = 3; tier>= 0; tier--) {
            // Takes the free hex nearest to hex, the first on ties; level 4 units are placed
            // first.
            while (counters[tier] > 0) {
        		int n = 0;
        		int h = 9999;

            	for (int i= 0; i < 840; i++) {
                    if (hexes[i].type == 1 && distances[i] < h) {
                		h = distances[i];
            			n = i;
                    }
            	}

            	hexes[n].type = 10 + tier;
            	hexes[n].highlighted = false;
		        counters[tier]--;
	        }
    	}

    	if (listener != null) {
    		listener.onGameEvent(16);
    	}

    	return selectionChanged;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    /**
     * Needs a hex of the current player in a territory of two or more hexes that is not already
     * selected.
     */
    public boolean selectOwnTerritory(int hex) {
        if (hexes[hex].armies == currentPlayer && territories[hexes[hex].row].owner > 1 && hexes[hex].row != selectedTerritory) {
            selectedTerritory = hexes[hex].row;

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Income minus upkeep at the selected capital, or -1 with nothing selected.
     */
    public int getSelectedNetIncome() {
        return selectedTerritory > 0 ? hexes[territories[selectedTerritory].size].income - hexes[territories[selectedTerritory].size].strength : -1;
    }

    public boolean isUpgradeable(int hex) {
        return hexes[hex].armies == currentPlayer
        		&& hexes[hex].type >= 10 && hexes[hex].type <= 13
        		&& !hexes[hex].highlighted;
    }

    public int getSelectedCoins() {
        return selectedTerritory > 0 ? hexes[territories[selectedTerritory].size].territoryId : -1;
    }

    /**
     * 10 coins is the price of one level step in raiseLevel.
     */
    public boolean isCapitalWithCoins(int hex) {
        return hexes[hex].armies == currentPlayer
        		&& hexes[hex].type == 5
        		&& hexes[hex].territoryId >= 10;
    }

    /**
     * Gives every land hex to player, turning capitals, castles, units and graves into free land
     * while trees stay, then rebuilds so new capitals appear. Every hex, water included, is marked
     * highlighted.
     */
    public void conquerAll(int player) {
        for (int i = 0; i < 840; i += 1) {
            hexes[i].highlighted = true;
            if (hexes[i].armies == player || hexes[i].type == 0) continue;

            hexes[i].armies = player;

            if (hexes[i].type == 5 || hexes[i].type >= 10 && hexes[i].type <= 13 || hexes[i].type == 8) hexes[i].type = 1;
            if (hexes[i].type == 9) hexes[i].type = 1;
        }

        selectedTerritory = 0;
        rebuildTerritories();
    }

    /**
     * True when one player owns every land hex; it then ends the game and highlights all capitals
     * and units. Each land hex must have an owner in 0..5, since the owner indexes units.
     */
    public boolean isGameOver() {
        int[] units = new int[6];

        for (int i = 0; i < 6; i += 1) {
            units[i] = 0;
        }

        int landHexes = 0;

        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].type != 0) {
                units[hexes[i].armies]++;
                landHexes++;
            }
        }

        boolean end = false;

        for (int i = 0; i < 6; i += 1) {
            if (units[i] == landHexes) {
                end = true;

                ongoing = false;

                // one player owns every hex
                for (int j = 0; j < 840; j += 1) {
                    if (hexes[j].type == 5
                            || hexes[j].type >= 10 && hexes[j].type <= 13)
                        hexes[j].highlighted = true;
                }
                break;
            }
        }

	    if (end) {
	        return true;
	    }
	    return false;
    }

    /**
     * Spends 10 coins of the selected capital per step: from nothing it starts a level-1 unit,
     * otherwise it raises the carried unit by one level. Example: three calls from nothing give 12
     * (level 3) for 30 coins. Does nothing at level 4 or while a castle is carried.
     */
    public void raiseLevel() {
        if (pendingAction == 13 || pendingAction == 8) return;

        hexes[territories[selectedTerritory].size].territoryId -= 10;

        if (pendingAction == 0)
            pendingAction = 10;
        else
        pendingAction++;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    /**
     * A castle costs 15 coins and can only be bought with nothing carried.
     */
    public void buyCastle() {
        if (pendingAction == 0) {
            hexes[territories[selectedTerritory].size].territoryId -= 15;

            pendingAction = 8;
        }
    }

    public void setInitialUnits(int units) {
        initialUnits = units;
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    /**
     * Pushes a snapshot of board, selection and pending action. When all 16 slots are used,
     * entries shift down one place and the oldest is dropped, so the history keeps the last 16
     * steps.
     */
    public void saveUndoState() {
        if (undoCount == 16) {
            for (int i = 0; i < 15; i += 1) {
                for (int j = 0; j < 840; j += 1)
                    undoStack[i].hexagons[j] = undoStack[i+1].hexagons[j];

                for (int j = 0; j < 500; j += 1)
                    undoStack[i].territories[j] = undoStack[i+1].territories[j];

                undoStack[i].turn = undoStack[i+1].turn;
                undoStack[i].player = undoStack[i + 1].player;
            }
            undoCount--;
        }

        if (undoStack[undoCount] == null) undoStack[undoCount] = new Undo();

        for (int i = 0; i < 840; i += 1)
            undoStack[undoCount].hexagons[i] = hexes[i].copy();

        for (int i = 0; i < 500; i += 1)
            undoStack[undoCount].territories[i] = territories[i].copy();

        // turn stores selectedTerritory and player stores pendingAction.
        undoStack[undoCount].turn = selectedTerritory;
        undoStack[undoCount].player = pendingAction;
        undoCount++;
        undoSaved = false;
        modified = false;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setUndoCount(int undoPoint) {
        undoCount = undoPoint;
    }

    /**
     * Steps back one snapshot; the slot's stored models become the live board.
     */
    public boolean undo() {
        if (!ongoing) return false;

        if (undoCount > 0) {
            undoCount--;

            for (int i = 0; i < 840; i += 1)
                hexes[i] = undoStack[undoCount].hexagons[i];

            for (int i = 0; i < 500; i += 1)
                territories[i] = undoStack[undoCount].territories[i];

            selectedTerritory = undoStack[undoCount].turn;
            pendingAction = undoStack[undoCount].player;

            return true;
        }
        else {
            return false;
        }
    }

    public int getUndoCount() {
        return undoCount;
    }

    /**
     * Stores the turn-start state in slot 16, apart from the step history.
     */
    public void saveCheckpoint() {
        if (undoStack[16] == null) undoStack[16] = new Undo();

        for (int i = 0; i < 840; i += 1) {
            undoStack[16].hexagons[i] = hexes[i].copy();
        }

        for (int i = 0; i < 500; i++) {
            undoStack[16].territories[i] = territories[i].copy();
        }

        undoStack[16].turn = selectedTerritory;
        undoStack[16].player = pendingAction;
        undoSaved = true;
        modified = true;
    }

    /**
     * Returns to the state saved at the start of the turn and drops the undo history. The board
     * gets copies, so the checkpoint stays as saved for a later restore.
     */
    public void restoreCheckpoint() {
        if (!ongoing) return;

        if (undoStack[16] != null) {
            for (int i = 0; i < 840; i += 1)
                hexes[i] = undoStack[16].hexagons[i].copy();

            for (int i = 0; i < 500; i += 1)
                territories[i] = undoStack[16].territories[i].copy();

            selectedTerritory = undoStack[16].turn;
            pendingAction = undoStack[16].player;
        }

        undoSaved = true;
        undoCount = 0;
    }

    /**
     * Stops the game and marks the current player done.
     */
    public void surrender() {
        ongoing = false;
        playerDone[currentPlayer] = true;
    }

    /**
     * leader is the last index with the most land, since >= lets later ties win; second starts at
     * the first other index and moves to any larger positive count. Example: 30 hexes against 9
     * passes, since 30 > 27.
     */
    public boolean canClaimVictory() {
        int[] land = new int[6];

        for (int i = 0; i < 6; i += 1)
            land[i] = 0;

        // count the land of every player, trees excluded
        for (int i = 0; i < 840; i += 1)
            if (hexes[i].type != 0 && hexes[i].type != 3 && hexes[i].type != 4)
                land[hexes[i].armies]++;

        int leader = 0;

        for (int i = 0; i < 6; i += 1) {
            if (land[i] >= land[leader]) {
                leader = i;
            }
        }

        int second = -1;

        for (int i = 0; i < 6; i += 1)
            if (i != leader)
                if (second == -1 || land[i] > 0 && land[i] > land[second])
                    second = i;

        // the leader is the current human player, owns more than three times the land of the runner-up,
        // and no other human player still has units
        return playerStates[leader] == 1 && !playerDone[leader] && leader == currentPlayer
                && land[leader] > land[second] * 3
                && (playerStates[0] != 1 || !hasUnits(0) || leader == 0)
                && (playerStates[1] != 1 || !hasUnits(1) || leader == 1)
                && (playerStates[2] != 1 || !hasUnits(2) || leader == 2)
                && (playerStates[3] != 1 || !hasUnits(3) || leader == 3)
                && (playerStates[4] != 1 || !hasUnits(4) || leader == 4)
                && (playerStates[5] != 1 || !hasUnits(5) || leader == 5);
    }

    /**
     * Units of the current player not yet moved this turn.
     */
    public boolean hasUnmovedUnits() {
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].type >= 10 && hexes[i].type <= 13 && hexes[i].armies == currentPlayer && !hexes[i].highlighted)
                return true;
        }

        return false;
    }

    /**
     * Any capital of the current player holding the 10 coins needed for a unit.
     */
    public boolean hasRichCapital() {
        for (int i = 0; i < 840; i += 1) {
            if (hexes[i].type == 5 && hexes[i].armies == currentPlayer && hexes[i].territoryId >= 10)
                return true;
            }

        return false;
    }

    /**
     * Result of a click: action is 1 land taken or placed, 2 picked up, 3 merged, 4 refused own
     * hex, 5 unit, 6 tree, palm or grave, 7 capital, 8 castle, -1 none; target is a hex to point
     * at (-1 none) and flags a bit set.
     */
    public class ClickResponse {
        public boolean success;
        public int action = -1;
        public int target = -1;
        public int flags;
    }
}

/*
 * Captures what a Game's getters return, writes it to a DataOutputStream, and rebuilds a new Game
 * from a stream in the same field order. The constructor only stores the values and references it
 * receives. writeTo emits round, moveCount, all hexes, all territories, aiDisabled, scores,
 * armies, an undo count, undo snapshots, paused, finished and flags. restore reads them back in
 * that order and then calls the Game setters. writeTo needs a state built from a Game, since the
 * default constructor leaves those arrays null.
 */
package com.calvivio.slay.save;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.HexagonModel;
import com.calvivio.slay.Game.TerritoryModel;
import com.calvivio.slay.Game.Undo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class GameState implements Serializable{

  	private Game game;
  	
  	private int round;
  	private HexagonModel[] hexagons;
	private int playerCount;
	private TerritoryModel[] territories;
	 
	 	private boolean aiDisabled;
	
	  	private int[] scores;
	    private int[] armies;
	    private boolean[] flags;
	    private int undoCount;
	    /**
	     * A default-constructed state starts with 17 slots, and restore fills them by index, so
	     * undoCount must not exceed the array length.
	     */
	    private Undo[] undoStack = new Undo[17];
	    private boolean finished;
	 
	    private boolean paused;
	    private int turn;
	 
	    private int moveCount, selectedHex;
	    
	    
    	public GameState(){
    	}

    	public GameState(Game game){
    		this.turn=game.getSeed();
    		this.round=game.getInitialUnits();
    		
    		this.hexagons=game.getHexes();
    		this.territories=game.getTerritories();
    		this.playerCount=game.getRound();
    		// aiDisabled is stored as the inverse of isOngoing, and restore inverts it back.
    		this.aiDisabled=!game.isOngoing();
    		this.scores=game.getPlayerStates();
    		this.armies=game.getPlayerReserves();
    		this.flags=game.getPlayerDone();
    		this.undoCount=game.getUndoCount();
    		this.undoStack=game.getUndoStack();
    		this.finished=game.isModified();
    		this.paused=game.isUndoSaved();
    		// moveCount carries getPlayerCount, while playerCount carries getRound and is
    		// never written.
    		this.moveCount=game.getPlayerCount();
    		this.selectedHex=game.getSelectedTerritory();
    		this.game=game;
    	}

    	public Game getGame() {
    		return this.game;
    	}
    	
    	/**
    	 * Setters run only after every read, and an IOException here returns null. Hex and
    	 * territory read failures are swallowed inside their own readFrom, and the reads after
    	 * them then fail.
    	 */
    	public Game restore(int seed, int round, DataInputStream in) {
    		Game game = new Game();
    		try {
				this.round = in.readInt();
				this.moveCount = in.readInt();
				// Sizes 840 and 500 are fixed, so the saved arrays must have exactly these lengths
				// for the later fields to line up.
				HexagonModel[] hexList = new HexagonModel[840];
	    		for (int i=0;i<hexList.length;i++){
	    			HexagonModel h = new HexagonModel();
	    			h.readFrom(in);
	    			hexList[i] = h;
	    		}
	    		TerritoryModel[] territoryList = new TerritoryModel[500];
	    		for (int i=0;i<territoryList.length;i++){
	    			TerritoryModel t = new TerritoryModel();
	    			t.readFrom(in);
	    			territoryList[i] = t;
	    		}
	    		this.aiDisabled = in.readBoolean();
	    		
	    		// Six entries each are read, which matches writeTo only when the saved arrays also
	    		// have length six.
	    		this.scores = new int[6];
	    		this.armies = new int[6];
	    		this.flags = new boolean[6];
	    		
	    		for (int i=0;i<this.scores.length;i++) this.scores[i] = in.readInt();
	    		for (int i=0;i<this.armies.length;i++) this.armies[i] = in.readInt();
	    		
	    		this.undoCount = in.readInt();
	    		// A count above the stack length throws ArrayIndexOutOfBoundsException, which the
	    		// IOException handler does not catch. A stream written by writeTo always carries
	    		// zero here.
	    		for (int i=0;i<this.undoCount;i++){
	    			Undo u = new Undo();
	    			u = u.readFrom(in);
	    			this.undoStack[i] = u;
	    		}
	    		this.paused = in.readBoolean();
	    		this.finished = in.readBoolean();
	    		for (int i=0;i<flags.length;i++) flags[i]=in.readBoolean();
	    		 
	    		game.setInitialUnits(this.round);
	    		game.setPlayerCount(this.moveCount);
		    		
		    		
	    		game.setHexes(hexList);
	    		game.setTerritories(territoryList);
	    		game.setOngoing(!this.aiDisabled); //AI disabled means False ongoing
	    		game.setPlayerStates(this.scores);
	    		game.setPlayerReserves(this.armies);
	    		game.setUndoStack(this.undoStack);
	    		game.setUndoCount(this.undoCount);
	    		game.setUndoSaved(this.paused);
    			game.setModified(this.finished);
	    		game.setPlayerDone(this.flags);
    		} catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		}
			return game;
    	}
    	public void writeTo(DataOutputStream out){
    		try {
    			out.writeInt(this.round);
				out.writeInt(this.moveCount);
	    		for (int i=0;i<hexagons.length;i++) this.hexagons[i].writeTo(out);
	    		for (int i=0;i<territories.length;i++) this.territories[i].writeTo(out);
	    				
	    		out.writeBoolean(this.aiDisabled);
	    		for (int i=0;i<this.scores.length;i++) out.writeInt(this.scores[i]);
	    		for (int i=0;i<this.armies.length;i++) out.writeInt(this.armies[i]);
	    		// The undo history is not saved.
	    		this.undoCount = 0;
	    		// With the count at zero, the loop below writes nothing, and the field itself is
	    		// reset too.
	    		out.writeInt(this.undoCount);
	    		for (int i=0;i<this.undoCount;i++) this.undoStack[i].writeTo(out);
	    		out.writeBoolean(this.paused);
	    		out.writeBoolean(this.finished);
	    		// flags come last, after paused and finished, which matches the order restore
	    		// reads them.
	    		for (int i=0;i<this.flags.length;i++) out.writeBoolean(flags[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}




		/**
		 * Returns the value the constructor took from game.getSeed(). restore never sets it, so a
		 * default-constructed state returns zero.
		 */
		public int getSeed() {
		
			return this.turn;
		}
		/**
		 * restore never assigns playerCount, so this value comes only from the constructor.
		 */
		public int getRound() {
		
			return this.playerCount;
		}

	
}

package com.calvivio.slay.fragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvivio.slay.DatabaseService;
import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.Piece;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.save.GameState;
import com.calvivio.slay.state.GameEventListener;

/**
 * Keeps the current Game across recreation and turns taps and actions into Game calls and board
 * callbacks. Most methods need a game, and several also need a board.
 */
public class GameManagerFragment extends Fragment implements IslandSelectionListener {
	
	private boolean gameWon = false;
	
	private static String gameWonKey = "game_won";
	
	private static String gameKey = "game";
	
	private boolean restored = false;
	
	/**
	 * Needs a game. True when the game is over or the current player is done.
	 */
	public boolean isLevelOver(){
		return (game.isGameOver() || hasSurrendered());
	}
	
	public Game getGame(){
		return game;
	}
	
	public boolean getGameWon(){
		return gameWon;
	}

	/**
	 * 11 is a won game and 10 a lost one. No turn is ended after the result.
	 */
	public void setGameResult(int result){
		gameWon = result == 11;
		locked = true;
	}
	
	public boolean hasGame(){
		return game != null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		if(game!=null){
			// The listener is removed before the game is wrapped, and it stays removed until
			// startGame sets it again.
			game.setListener(null);
			GameState gameState = new GameState(game);
			outState.putSerializable(gameKey, gameState);
			outState.putBoolean(gameWonKey, gameWon);
		}
		super.onSaveInstanceState(outState);
	}
	Piece[] pieces;
	
	/**
	 * Needs pieces to be set. Afterwards getPiece returns null until onResume builds a new array.
	 */
	public void clearPieces() {
		for(int i = 0; i<pieces.length; i++){
			pieces[i] = null;
		}
		pieces = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A restored game makes startGame skip loading and creating, and restored makes that call
		// keep gameWon once. State saved before any game started holds none.
		if(savedInstanceState!=null && savedInstanceState.containsKey(gameKey)){
			GameState gameState = (GameState) savedInstanceState.getSerializable(gameKey);
			game = gameState.getGame();
			gameWon = savedInstanceState.getBoolean(gameWonKey);
			
		    restored = true;
		}
		return super.onCreateView(inflater, container, savedInstanceState);	
	}
	
	/**
	 * Creates a fresh set of hidden pieces
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A new array is built on each resume, so earlier pieces are dropped. All 840 start hidden
		// with frame -1.
		pieces = new Piece[840];
		for (int i = 0; i < 840; i++) {
			if (pieces[i] == null)
				pieces[i] = new Piece();
			pieces[i].frame = -1;
			pieces[i].visible = false;
		}
	}


	private Game game;
	private DatabaseService databaseService;
	GameBoardListener board;
	private GameEventListener listener;

	private Matrix transform;

	private float zoom = 1;

	/**
	 * Sets zoom
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	/**
	 * Forwards game events to the listener
	 */
	@Override
	public void onGameEvent(int eventId) {
		if(listener!=null)
			listener.onGameEvent(eventId);
	}

	/**
	 * Loads a saved game or starts a new one
	 */
	public void startGame(int seed, int difficulty, boolean loadGame, boolean newGame) {
		
		// A game restored in onCreateView is kept. Otherwise the database is tried unless newGame
		// is set, which needs databaseService.
		if(game == null && !newGame){
			game = databaseService.loadGame(seed);
		}
		
		
		// Reached when newGame is set or nothing was stored for seed.
		if(game == null)
		{
			game = new Game();
		
			game.newGame(seed, difficulty);
			game.startGame();
		}
		
		game.setListener(this);
		
		

		// restored is consumed here, so only the first start after a restore keeps gameWon.
		if(!restored)
			gameWon = false;
		else
			restored = false;
		
		if (board!=null)
			board.onGameLoaded();
	}

	/**
	 * Apply transform
	 */
	public void setTransform(Matrix matrix) {
		this.transform = matrix;
	}

	/**
	 * Handles screen taps on the current island
	 */
	
	public void handleTap(PointF tap) {
		// Taps are ignored without a game and outside player 0's ongoing turn.
		if(game == null)
			return;
		
		if (game.getCurrentPlayer() == 0 && game.isOngoing()) {
			int[] hexCoords = Useful.pointToHex(tap);

			// territoryChanged is true when the tap changed the selected territory; event 14
			// reports it.
			boolean territoryChanged = game.trySelectTerritory(hexCoords[0], hexCoords[1]);
			if (territoryChanged && listener!=null)
				listener.onGameEvent(14);
			if (board.areTipsEnabled() && board.getTipType() == 0 && territoryChanged) {
				board.onShowTip(1);
			}
			Game.ClickResponse response = game.onHexClicked(hexCoords[0],
					hexCoords[1]);
			board.onPendingActionChanged(game.getPendingAction());

			// On success the rest is skipped. gameWon is set only when player 0 is current.
			if (response.success) {
				if (listener!=null)
					listener.onGameEvent(11);
				board.onGameOver(game.getCurrentPlayer(), game.getRound());
				if (game.getCurrentPlayer() == 0)
					gameWon = true;
				return;
			}

			if (listener!=null)
				listener.onGameEvent(response.action);
			
			if (response.target != -1) {
				if (listener!=null)
					listener.onGameEvent(4);
				board.onMoveBlocked(response.target);
			}

			// A territory change forces flags 2, 4 and 0x10, so showBuyWindow runs below and again
			// in the last block.
			if (territoryChanged) {
				response.flags |= 2;
				response.flags |= 4;
				response.flags |= 0x10;
			}

			if (response.flags != 0) {
				if ((response.flags & 4) == 4) {
					board.showBuyWindow();
				}
			}
			if (board.areTipsEnabled() && board.getTipType() == 2
					&& game.getPendingAction() == 0) {
				board.onShowTip(3);
			}

			/* if user changed the territory */
			if (territoryChanged) {
				board.onPendingActionChanged(game.getPendingAction());
				board.showBuyWindow();
			}
		}
	}

	/**
	 * Sets associated database service
	 */
	public void setDatabaseService(DatabaseService newService) {
		databaseService = newService;
	}

	/**
	 * Sets associated game event listener
	 */
	public void setListener(GameEventListener newListener) {
		listener = newListener;
	}

	/**
	 * Sets associated board event listener
	 */
	public void setBoard(GameBoardListener newBoard) {
		board = newBoard;
	}

	/**
	 * Get the type of the specified tile
	 */
	public int getHexType(int index) {
		// Returns -1 without a game; the other getters need one.
		if (game != null)
			return game.getHexType(index);
		return -1;
	}

	public int getPendingAction() {
		return game.getPendingAction();
	}

	public boolean canAct(int index) {
		return game.canAct(index);
	}

	/**
	 * Undoes all pending actions and, on an ongoing human turn, hides the
	 * visible pieces and advances the turn
	 */
	public void endHumanTurn() {
		// Undoes until nothing is pending. pieces must exist, so onResume must have run.
		while (game.getPendingAction() != 0) {
			game.undo();
		}
		if (game.isHumanTurn() && game.isOngoing()) {
			for (int i = 0; i < 840; i++) {
				// Only shown pieces that have a frame are hidden and have their animation stopped.
				if (pieces[i].frame != -1 && pieces[i].visible) {
					pieces[i].visible = false;
					pieces[i].animation.stop();
				}
			}
			game.advanceTurn();
		}

	}

	/**
	 * Get piece at a tile
	 */
	public Piece getPiece(int index) {
		if (pieces != null)
			return pieces[index];
		return null;
	}

	private boolean locked;

	/**
	 * Ends the turn; if the turn can still be ended afterwards, it is ended
	 * once more
	 */
	public void endTurn() {
		if (!locked && game.isTurnOver()) {
			if (listener!=null)
				listener.onGameEvent(15);
			if (game.isGameOver()) {
				board.onGameOver(game.getCurrentPlayer(), game.getRound());
				if (game.getCurrentPlayer() == 0)
					gameWon = true;
			} else {
				game.advanceTurn();
				if (game.isHumanTurn() && game.isOngoing()) {
					board.onShowTip(-1);
					board.onHumanTurn();
				}
			}
		}
		// The second pass tells the board that the turn ended first and never calls
		// onHumanTurn.
		if (!locked && game.isTurnOver()) {
			board.onTurnEnded();
			if (listener!=null)
				listener.onGameEvent(15);
			if (game.isGameOver()) {
				board.onGameOver(game.getCurrentPlayer(), game.getRound());
				if (game.getCurrentPlayer() == 0)
					gameWon = true;
			} else {
				game.advanceTurn();
			}
		}
		board.onPendingActionChanged(game.getPendingAction());
	}

	public boolean isFriendly(int index) {
		return game.isInSelectedTerritory(index);
	}

	public boolean canMove() {
		return game.isOngoing();
	}

	public boolean isGameOngoing() {
		return game.isOngoing();
	}

	public int getCurrentPlayer() {
		return game.getCurrentPlayer();

	}

	public void undoLastMove() {
		if (listener!=null)
			listener.onGameEvent(12);
		game.undo();
		board.onPendingActionChanged(game.getPendingAction());
		board.showBuyWindow();
	}

	public void undoAll() {
		if (listener!=null)
			listener.onGameEvent(13);
		// The restored state is saved again as the new checkpoint.
		game.restoreCheckpoint();
		game.saveCheckpoint();
	}

	public void surrender() {
		if (listener!=null)
			listener.onGameEvent(10);
		game.surrender();
	}

	public boolean hasEnoughCoins(int index) {
		return game.hasEnoughCoins(index);
	}

	public boolean hasSelection()
	{
		return game.hasSelection();
	}
	
	public int getRound()
	{
		return game.getRound();
	}
	
	public void acceptSurrender() {
		int currentIndex = game.getCurrentPlayer();
		// currentIndex is read before conquering, so the board gets the player who acted.
		game.conquerAll(currentIndex);
		if (game.isGameOver()) {
			board.onGameOver(currentIndex, getRound());
			if (game.getCurrentPlayer() == 0)
				gameWon = true;
		}
	}
	
	public boolean marchTo(int index){
		return game.marchTo(index);
	}
	
	public boolean isValidAttackTarget(int index){
		return game.isValidAttackTarget(index);
	}
	
	public void finishRound() {
		// Works like endHumanTurn, but always advances and leaves pieces untouched.
		while (game.getPendingAction() != 0) {
			game.undo();
		}
		game.advanceTurn();
	}

	public void buyMan() {
		// Saved before the level changes so that the change can be undone.
		game.saveUndoState();
		game.raiseLevel();
		if (listener!=null) {
			listener.onGameEvent(15);
		}
		board.onPendingActionChanged(game.getPendingAction());

	}

	public void buyCastle() {
		game.saveUndoState();
		game.buyCastle();
		if (listener!=null) {
			listener.onGameEvent(15);
		}
	}

	public boolean isHumanTurn() {
		return game.isHumanTurn();
	}
	
	public boolean isInSelectedTerritory(int index)
	{
		return game.isInSelectedTerritory(index);
	}
	
	public boolean canClaimVictory()
	{
		return game.canClaimVictory();
	}
	
	
	public int getHexOwner(int index)
	{
		return game.getHexOwner(index);
	}
	
	public int getSelectedCoins()
	{
		return game.getSelectedCoins();
	}
	
	public boolean hasUnmovedUnits(){
		return game.hasUnmovedUnits();
	}
	
	public boolean hasRichCapital(){
		return game.hasRichCapital();
	}
	
	public int getDifficulty()
	{
		return game.getInitialUnits();
	}
	
	public int getSeed()
	{
		return game.getSeed();
	}
	
	public int getSelectedNetIncome()
	{
		return game.getSelectedNetIncome();
	}
	
	
	public int getSelectedCapital(){
		return game.getSelectedCapital();
	}
	
	public boolean hasSurrendered(){
		return game.isCurrentPlayerDone();
	}
}

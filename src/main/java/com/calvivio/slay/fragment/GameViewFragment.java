/*
 * Draws a hex board into an offscreen bitmap that a zoomable view and a minimap both display, and
 * routes touches, button clicks and dialog results to a game manager fragment. onCreate binds a
 * database service, and the connection callback starts the game and sets up the buy, hand and map
 * windows. onResume finds the bitmap and game manager fragments by tag, attaches listeners and
 * starts a 25 ms Handler loop; each tick calls the manager's endTurn and then redraws the map and
 * highlights. onPause stops the loop, detaches the listeners and saves the game with merged score
 * settings. drawnStates, highlightedDirections and movesHighlighted record what is already on the
 * canvas, so drawHighlights repaints only hexes whose drawing must change.
 */
package com.calvivio.slay.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvivio.shared.activity.AlertDialogFragmentActivity;
import com.calvivio.shared.dialog.DialogResultListener;
import com.calvivio.shared.view.FadingPopup;
import com.calvivio.shared.view.ImageAndTextButton;
import com.calvivio.shared.view.TouchCallback;
import com.calvivio.shared.view.ZoomableImageView;
import com.calvivio.slay.DatabaseBinder;
import com.calvivio.slay.DatabaseService;
import com.calvivio.slay.GameActionListener;
import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.Piece;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.R;
import com.calvivio.slay.SettingsStore;
import com.calvivio.slay.SlayActivity;
import com.calvivio.slay.SlayApplication;
import com.calvivio.slay.state.GameSettings;
import com.calvivio.slay.view.BuyWindow;
import com.calvivio.slay.view.BuyWindowListener;
import com.calvivio.slay.view.HandWindow;
import com.calvivio.slay.view.MapWindow;

/**
 * Acts as its own click listener, dialog result listener, zoom-view touch callback, board listener
 * and buy window listener. onResume hands it to the game manager with setBoard(this), and onPause
 * withdraws it with setBoard(null).
 */
public class GameViewFragment extends Fragment implements View.OnClickListener, DialogResultListener, TouchCallback, GameBoardListener, BuyWindowListener {
    // Index offsets to the six neighbouring hexes
    private static int[] NEIGHBOR_OFFSETS = { -35, -17, 18, 35, 17, -18 };
    /**
     * Looked up by the tag "BitmapManager" in onResume. Every drawing method reads its hexagon,
     * piece and overlay bitmaps through it.
     */
    private SlayBitmapManagerFragment bitmapManager;
    /**
     * Set when the service binding connects and cleared when it disconnects. The saves in
     * onHumanTurn, onClick and onPause are skipped while it is null.
     */
    protected DatabaseService databaseService;
    /**
     * Looked up by the tag "GameManager" in onResume. It holds the game state, and every drawing,
     * touch and button path queries it.
     */
    private GameManagerFragment gameManager;

    /**
     * The 1280x1138 ARGB_4444 board image shared by zoomView and mapWindow. onDestroy detaches it
     * from both views before recycling it.
     */
    Bitmap boardBitmap;
    /**
     * Wraps boardBitmap, so all drawing in drawMap, drawHighlights and drawPieces lands in the
     * shared image.
     */
    Canvas canvas;

    /**
     * Created in startLoopWithState and nulled in stopLoopWithState. onTouchDown removes the
     * pending loop run and onTouchUp() posts it again, so the board does not redraw while a finger
     * is down.
     */
    private Handler handler;
    private Runnable gameLoopRunnable;

    /**
     * Created in onCreateView. It supplies the tips, textures, colour scheme, move highlighting,
     * hold-to-march and end-turn warning settings.
     */
    private SettingsStore userSettings;

    ZoomableImageView zoomView;
    TextPaint textPaint = new TextPaint();

    BuyWindow buyWindow;
    MapWindow mapWindow;
    private HandWindow handWindow;

    /**
     * Hold the texture and colour values last applied. onResume compares them with the stored
     * settings to decide whether the hexagon bitmaps must be reloaded.
     */
    boolean texturedHexagons;
    int colorScheme = 0;

    DisplayMetrics displayMetrics;
    /**
     * Restored from "ZOOM_LEVEL" in onCreate and set to 1.0 when missing or zero. It is applied to
     * zoomView once the view exists in onCreateView.
     */
    float zoomLevel;

    FrameLayout rootLayout;
    TextView turnView;
    Vibrator vibrator;

    ImageAndTextButton endTurnButton;
    ImageButton undoButton;
    ImageButton undoAllButton;
    ImageButton surrenderButton;
    ImageButton helpButton;
    ImageButton settingsButton;

    /**
     * Created in onCreateView and positioned by showTipWindow relative to rootLayout.
     */
    FadingPopup tipWindow;

    /**
     * Type of the tip last shown, or -1 after a tip is cleared. onLeftBuy reads it to move on from
     * tip 1 to tip 2.
     */
    int tipType;

    /**
     * pieceRect is the source rectangle and highlightRect the destination rectangle for the flash
     * that onMoveBlocked starts. Both are pieceSize + 20 square, so the flash bitmap is copied
     * without scaling.
     */
    Rect pieceRect;
    Rect highlightRect;

    /**
     * Both hold 100 dp converted to pixels. The hand window uses the size and the tip placement
     * uses the margin; for example, at a density of 2 both are 200.
     */
    private float handSize;
    private float hudMargin;

    /**
     * Hex index taken from the last down or long press. It is updated only on the human player's
     * turn while a move is possible, and onLongPress passes it to marchTo.
     */
    private int pressedHex;
    /**
     * Guard in the game loop that keeps a tick from re-entering endTurn and the redraw while one
     * is already running. The loop clears it after every tick.
     */
    public boolean updatingBoard;

    int pendingAction;
    /**
     * Per-hex caches of what is already painted: whether an attack marker is shown, and which of
     * the six selection edges are drawn. drawMap resets both to false.
     */
    boolean[] movesHighlighted = new boolean[840];
    boolean[][] highlightedDirections = new boolean[6][840];

    /**
     * Owner value each hex was last painted with. drawMap sets every entry to -1, which makes
     * drawHighlights repaint every land hex on the next pass.
     */
    int[] drawnStates = new int[840];
    /**
     * 350 dp in pixels, fixed in onCreateView. It sizes both flash rectangles.
     */
    private int pieceSize;

    /**
     * Set by onMoveBlocked. drawPieces clears it once animationTime reaches 500, which takes 20 of
     * its 25 ms steps.
     */
    boolean selectionAnimating;

    /**
     * Reused as the output point of Useful.hexToPoint in the draw loops, so no Point is allocated
     * per hex.
     */
    Point tempPoint = new Point();
    /**
     * Set by onLongPress so that the ACTION_UP ending that press is not also handled as a tap.
     * onTouchUp(PointF) clears it.
     */
    boolean touchConsumed = false;

    private int animationTime = 0;

    boolean tipsEnabled;

    /**
     * Hex whose piece receives the blocked-move flash. It stays -1 until onMoveBlocked runs.
     */
    private int selectedPieceIndex = -1;

    /**
     * Completes the setup that needs the database service: the game is started only after the
     * binding from onCreate connects.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the fragment is no longer attached to an activity, the connection does nothing
            // and the game is not started.
            final Bundle arguments = getArguments();
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The manager receives the service before startGame is called.
            databaseService = ((DatabaseBinder) service).getService();
            gameManager.setDatabaseService(databaseService);

            // The seed comes from the island index argument. The difficulty and the overwrite flag
            // come straight from the fragment's arguments.
            gameManager.startGame(SlayApplication.getInstance().getSeed(arguments.getInt(SlayActivity.ISLAND_INDEX_ARG)),
                    arguments.getInt(SlayActivity.DIFFICULTY_ARG), true, arguments.getBoolean(SlayActivity.OVERWRITE_GAME_ARG));

            // These window setups follow startGame, so they are handed the state of the game that
            // was just started.
            buyWindow.setup(getActivity(), gameManager, bitmapManager.getSprite(1, 0), bitmapManager.getCastleBitmap(), GameViewFragment.this);
            handWindow.initLayout(bitmapManager.getBitmapById(R.drawable.hand), (int) handSize, (int) handSize);
            mapWindow.setGame(gameManager.getGame());
            mapWindow.setLabels(arguments.getInt(SlayActivity.ISLAND_INDEX_ARG), gameManager.getDifficulty());

            if (gameManager.hasSelection()) {
                showBuyWindow();
            }

            // Syncs the hand overlay with any pending action. drawMap then resets the draw caches,
            // so drawHighlights paints the whole board before the minimap, hidden since
            // onCreateView, is shown.
            onPendingActionChanged(gameManager.getPendingAction());
            mapWindow.redraw();
            drawMap();
            drawHighlights();
            mapWindow.setVisibility(View.VISIBLE);
        }

        public void onServiceDisconnected(ComponentName className) {
            databaseService = null;
        }
    };

    /**
     * Passes the point to handleTap only when no long press took this gesture, then clears the
     * flag so the next gesture starts fresh.
     */
    private void onTouchUp(PointF touchPoint) {
        if (!touchConsumed) {
            gameManager.handleTap(touchPoint);
        }

        touchConsumed = false;
    }

    /**
     * True when any of the six selection edges is recorded as drawn for this hex.
     */
    private boolean hasHighlightInAnyDirection(int index) {
        for (int dir = 0; dir < 6; ++dir) {
            if (highlightedDirections[dir][index]) {
                return true;
            }
        }

        return false;
    }

    private void applyZoomScale() {
        zoomView.setSaveScale(zoomLevel);
    }

    /**
     * Tiles the background bitmap over the 1280x1138 canvas, draws island shadows, updates the
     * turn label, and finally resets all draw caches. The reset is needed because the background
     * has just painted over every hexagon; without it, drawHighlights would skip hexes it believes
     * are still drawn. For example, a 256x256 tile is drawn at x 0 to 1024 and y 0 to 1024, five
     * columns by five rows.
     */
    private void drawMap() {
        Bitmap backgroundBitmap = bitmapManager.getBackgroundBitmap();
        int srcWidth = backgroundBitmap.getWidth();
        int srcHeight = backgroundBitmap.getHeight();

        for (int x = 0; x < 1280; x += srcWidth) {
            for (int y = 0; y < 1138; y += srcHeight) {
                canvas.drawBitmap(backgroundBitmap, x, y, null);
            }
        }

        if (gameManager != null) {
            // Draw island shadows
            for (int index = 35; index < 805; ++index) {
                int type = gameManager.getHexType(index);
                if ((type != -1) && (type != 0)) {
                    // A shadow is cast only where an ocean (type 0) neighbour lies in direction
                    // 1, 2 or 3.
                    boolean oceanFound = (gameManager.getHexType(index + NEIGHBOR_OFFSETS[1]) == 0) ||
                            (gameManager.getHexType(index + NEIGHBOR_OFFSETS[2]) == 0) ||
                            (gameManager.getHexType(index + NEIGHBOR_OFFSETS[3]) == 0);

                    if (oceanFound) {
                        tempPoint = Useful.hexToPoint(index, tempPoint);
                        // The shadow bitmap is drawn 6 pixels right of and below the hex origin.
                        canvas.drawBitmap(bitmapManager.getShadowBitmap(), tempPoint.x + 6, tempPoint.y + 6, null);
                    }
                }
            }

            // The round is shown 1-based: round 0 displays "Turn 1".
            int turn = gameManager.getRound();
            turn++;

            String turnCountText = String.format("Turn %d", turn);
            turnView.setText(turnCountText);

            for (int index = 0; index < 840; ++index) {
                drawnStates[index] = -1;

                for (int i = 0; i < 6; ++i) {
                    highlightedDirections[i][index] = false;
                }

                movesHighlighted[index] = false;
            }
        }
    }

    /**
     * Works in three passes. The first repaints a land hex with its owner's hexagon when its owner
     * changed, when a stale attack marker must go, or when a selection edge drawn on it must be
     * erased, and clears that hex's cache entries. The second draws an edge bitmap on each side of
     * a selected hex whose neighbour is outside the selection. The third, when enabled, marks
     * valid attack targets. Pieces are then drawn over all three.
     */
    private void drawHighlights() {
        for (int index = 0; index < 840; ++index) {
            if (gameManager.getHexType(index) != 0) {
                int state = gameManager.getHexOwner(index);

                boolean neighborPreviouslyHighlighted = false;
                // Only a hex whose owner is unchanged needs this check, because a changed owner
                // forces a repaint anyway. Example: a selected hex has its direction 3 edge drawn,
                // and its neighbour in direction 3 then joins the selection. The loop sets the
                // flag, the hex is repainted, and the second pass does not draw that edge again.
                if (state == drawnStates[index]) {
                    neighborPreviouslyHighlighted = hasHighlightInAnyDirection(index) && !gameManager.isInSelectedTerritory(index);

                    if (!neighborPreviouslyHighlighted) {
                        for (int i = 0; i < 6; i++) {
                            if (highlightedDirections[i][index]) {
                                int neighborIndex = index + NEIGHBOR_OFFSETS[i];
                                if (gameManager.isInSelectedTerritory(neighborIndex)) {
                                    neighborPreviouslyHighlighted = true;
                                }
                            }
                        }
                    }
                }

                if ((state != drawnStates[index]) || ((movesHighlighted[index] && !gameManager.isValidAttackTarget(index)) || neighborPreviouslyHighlighted == true)) {
                    drawnStates[index] = state;
                    for (int direction = 0; direction < 6; ++direction) {
                        highlightedDirections[direction][index] = false;
                    }
                    movesHighlighted[index] = false;

                    tempPoint = Useful.hexToPoint(index, tempPoint);
                    Bitmap bitmap = bitmapManager.getHexagonBitmap(state);

                    canvas.drawBitmap(bitmap, tempPoint.x, tempPoint.y, null);
                }
            }
        }

        for (int index = 0; index < 840; ++index) {
            // Each edge is drawn once and remembered in highlightedDirections, so later passes
            // skip it until a repaint clears the entry.
            if (gameManager.isInSelectedTerritory(index)) {
                for (int direction = 0; direction < 6; ++direction) {
                    if (!highlightedDirections[direction][index]) {
                        int neighborIndex = index + NEIGHBOR_OFFSETS[direction];
                        if (!gameManager.isInSelectedTerritory(neighborIndex)) {
                            highlightedDirections[direction][index] = true;

                            tempPoint = Useful.hexToPoint(index, tempPoint);
                            Bitmap selectedBitmap = bitmapManager.getSelectedBitmap(direction);

                            canvas.drawBitmap(selectedBitmap, tempPoint.x, tempPoint.y, null);
                        }
                    }
                }
            }
        }

        // A marker is drawn once per hex and stays recorded until the first pass finds the target
        // no longer valid and repaints that hex.
        if (userSettings.getBoolean("USER_SETTINGS_HIGHLIGHT_AVAILABLE_MOVES")) {
            for (int index = 0; index < 840; ++index) {
                if (gameManager.isValidAttackTarget(index) && (movesHighlighted[index] == false)) {
                    movesHighlighted[index] = true;

                    tempPoint = Useful.hexToPoint(index, tempPoint);
                    Bitmap attackableBitmap = bitmapManager.getAttackableBitmap();
                    canvas.drawBitmap(attackableBitmap, tempPoint.x, tempPoint.y, null);
                }
            }
        }

        drawPieces();
        zoomView.refresh();
    }

    /**
     * Sends the zoom view's scroll offset and zoomed size, along with the screen size in pixels,
     * to the minimap so its selection follows the visible part of the board.
     */
    @Override
    public void onTransformChanged() {
        float scaledX = zoomView.getScrolledX();
        float scaledY = zoomView.getScrolledY();

        float zoomedWidth = zoomView.getZoomX();
        float zoomedHeight = zoomView.getZoomY();

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        mapWindow.setSelection(scaledX, scaledY, zoomedWidth, zoomedHeight, screenWidth, screenHeight);
    }

    /**
     * A positive action shows its piece bitmap over the hand window. Actions with no bitmap
     * (anything other than 8 and 10 to 13) leave the window unchanged, and zero or below hides it.
     */
    @Override
    public void onPendingActionChanged(int pendingAction) {
        if (pendingAction > 0) {
            Bitmap pieceBitmap = getPieceBitmap(pendingAction);
            if (pieceBitmap != null) {
                handWindow.showOverlay(pieceBitmap);
            }
        } else {
            if (handWindow.isShown()) {
                handWindow.hide();
            }
        }
    }

    /**
     * Player 0 winning uses the won title and result 11; any other player uses the lost title and
     * result 10. The turn is shown 1-based, and so is the winning player: player 2 winning on turn
     * 4 is reported as player 3 and turn 5. The one-turn wording is used when that 1-based turn is
     * 1. The dialog uses request code 1000, which onButtonClicked handles.
     */
    @Override
    public void onGameOver(int player, int turn) {
        int resource = R.string.player_lost_dialog_title;
        String message;
        pendingAction = 0;
        buyWindow.refresh();

        int gameResult;
        if (player == 0) {
            resource = R.string.player_won_game_dialog_title;
            message = String.format(getString(R.string.player_won_dialog_message), turn + 1);
            gameResult = 11;
        } else {
            ++turn;
            if (turn == 1) {
                String format = getString(R.string.computer_won_one_turn_dialog_message);
                player = player + 1;
                message = String.format(format, player, turn);
            } else {
                String format = getString(R.string.computer_won_dialog_message);
                player = player + 1;
                message = String.format(format, player, turn);
            }

            gameResult = 10;
        }

        gameManager.setGameResult(gameResult);

        AlertDialogFragmentActivity alertActivity = (AlertDialogFragmentActivity) getActivity();
        alertActivity.showAlertDialog(resource, message, 1000, 2);
    }

    /**
     * The x and y arguments do not affect placement; each type has a fixed position derived from
     * the 120 dp tip size and the screen size. For example, at density 2 the tip is 240 px, and
     * type 0 on a 1920 px tall screen sits at y = 1920 - 240 - 46 = 1634. tipType changes only
     * when a tip is actually shown.
     */
    public void showTipWindow(int type, int x, int y) {
        // Tips appear only in round 0, and one is cleared in any round.
        if (gameManager.getRound() > 0 && type != -1) {
            return;
        }

        if (type == -1) {
            tipType = -1;
            tipWindow.setBackgroundDrawable(null);
            return;
        }

        final float HINT_WIDTH_DP = 120;
        final float HINT_HEIGHT_DP = 120;
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HINT_WIDTH_DP, displayMetrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HINT_HEIGHT_DP, displayMetrics);
        PointF translation;

        float margin = hudMargin;
        RectF rect = new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

        switch (type) {
            case 0:
                tipWindow.setImage(bitmapManager.getBitmapById(R.drawable.tip1));
                translation = new PointF(2, rect.height() - height - 46);
                break;
            case 1:
                tipWindow.setImage(bitmapManager.getBitmapById(R.drawable.tip2));
                translation = new PointF(rect.width() - handSize - width / 2 + 2, margin - 4);
                // Tip 1 is not shown when the selection has fewer than 10 coins, but its image has
                // already been set above.
                if (gameManager.getSelectedCoins() < 10) {
                    return;
                }
                break;
            case 2:
                tipWindow.setImage(bitmapManager.getBitmapById(R.drawable.tip3));
                translation = new PointF(2, rect.height() - height - 2);
                break;
            case 3:
            default:
                translation = new PointF(rect.width() - width - 2, rect.height() - height - 2);
                tipWindow.setImage(bitmapManager.getBitmapById(R.drawable.tip4));
                break;
            case 4:
                translation = new PointF(rect.width() - width - 2, rect.height() - height);
                tipWindow.setImage(bitmapManager.getBitmapById(R.drawable.tip5));
                break;
        }

        tipType = type;

        tipWindow.showAt(rootLayout, (int) translation.x, (int) translation.y, (int) width, (int) height);
    }

    /**
     * Records the pressed hex on ACTION_DOWN and resolves the tap on ACTION_UP; other actions are
     * ignored.
     */
    public void onTap(View v, MotionEvent ev, float x, float y) {
        PointF point = new PointF(x, y);
        // The pressed hex is recorded on down only when nothing is selected and a move is possible.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if ((gameManager.getCurrentPlayer() == 0) && (gameManager.canMove())) {
                pressedHex = Useful.pointToHex(point)[0];
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            onTouchUp(point);
        }
    }

    /**
     * Request 1000 comes from onGameOver, 1001 from the surrender button, 1002 from the
     * claimable-victory prompt in endTurn, and 1003 from the end-turn warning. The buttons are
     * disabled after request 1000 with any button, or after 1002 with OK; every other case returns
     * first.
     */
    @Override
    public void onButtonClicked(DialogButton button, DialogFragment dialog, int requestCode) {
        switch (requestCode) {
            case 1000:
                if (button == DialogButton.OK) {
                    GameActionListener gameActionListener = (GameActionListener) getActivity();
                    gameActionListener.onGameAborted(gameManager.getSeed(), gameManager.getDifficulty());
                }
                break;
            case 1001:
                if (button == DialogButton.OK) {
                    gameManager.surrender();

                    disableButtons();

                    GameActionListener gameActionListener = (GameActionListener) getActivity();
                    gameActionListener.onGameFinished(gameManager.getSeed(), gameManager.getDifficulty());
                }
                return;
            case 1002:
                if (button == DialogButton.OK) {
                    gameManager.acceptSurrender();
                } else if (button == DialogButton.CANCEL) {
                    gameManager.finishRound();
                    return;
                } else {
                    return;
                }
                break;
            case 1003:
                if (button == DialogButton.OK) {
                    gameManager.finishRound();
                    buyWindow.hide();
                    handWindow.hide();
                }
                return;
            default:
                return;
        }

        disableButtons();
    }

    /**
     * Always marks the touch as consumed so the release is not treated as a tap. With
     * hold-to-march on, the result is whether marchTo accepted the pressed hex, and a refusal on a
     * friendly hex vibrates for 300 ms. With the setting off, the press always counts as a
     * selection. The buy window refreshes only after a selection.
     */
    public boolean onLongPress(View v, PointF downImagePoint) {
        // Prevent the long-tap from causing a move
        touchConsumed = true;

        boolean canSelect = false;
        if ((gameManager.getCurrentPlayer() == 0) && (gameManager.canMove())) {
            pressedHex = Useful.pointToHex(downImagePoint)[0];
        }
        if (userSettings.getBoolean("USER_SETTINGS_HOLD_TO_MARCH")) {
            canSelect = gameManager.marchTo(pressedHex);
            if (!canSelect) {
                if (gameManager.isFriendly(pressedHex)) {
                    vibrator.vibrate(300);
                }
            }
        } else {
            canSelect = true;
        }

        if (canSelect) {
            buyWindow.refresh();
        }

        return canSelect;
    }

    /**
     * Pauses the game loop while a finger is down. onTouchUp() resumes it.
     */
    public void onTouchDown() {
        handler.removeCallbacks(gameLoopRunnable);
    }

    /**
     * Starts the flash at the blocked hex's origin moved by (21, -17). drawPieces draws it on each
     * call until animationTime reaches 500.
     */
    public void onMoveBlocked(int index) {
        Point point = new Point();
        Useful.hexToPoint(index, point);

        selectedPieceIndex = index;

        point.x += 21;
        point.y += -17;

        highlightRect = new Rect(point.x, point.y, point.x + pieceSize + 20, point.y + pieceSize + 20);
        selectionAnimating = true;
    }

    public void onTouchUp() {
        handler.post(gameLoopRunnable);
    }

    public void onShowTip(int type) {
        showTipWindow(type, 0, 0);
    }

    /**
     * Value 8 maps to the castle bitmap and values 10 to 13 to frame 0 of sprites 1 to 4. Any
     * other value returns null.
     */
    public Bitmap getPieceBitmap(int value) {
        Bitmap pieceBitmap;
        switch (value) {
            case 8:
                pieceBitmap = bitmapManager.getCastleBitmap();
                break;
            case 10:
                pieceBitmap = bitmapManager.getSprite(1, 0);
                break;
            case 11:
                pieceBitmap = bitmapManager.getSprite(2, 0);
                break;
            case 12:
                pieceBitmap = bitmapManager.getSprite(3, 0);
                break;
            case 13:
                pieceBitmap = bitmapManager.getSprite(4, 0);
                break;
            default:
                pieceBitmap = null;
                break;
        }

        return pieceBitmap;
    }

    @Override
    public void onTurnEnded() {
    }

    @Override
    public void showBuyWindow() {
        buyWindow.show();
        buyWindow.refresh();
    }

    @Override
    public boolean areTipsEnabled() {
        return tipsEnabled;
    }

    @Override
    public int getTipType() {
        return tipType;
    }

    /**
     * Saves the game with no settings record each time the human turn begins, provided the service
     * is bound.
     */
    @Override
    public void onHumanTurn() {
        if (databaseService != null) {
            databaseService.saveGame(gameManager.getSeed(), gameManager.getGame(), null, bitmapManager.getHexagonBitmaps(), displayMetrics);
        }
    }

    /**
     * Shows the buy window only when the loaded game has a selection.
     */
    @Override
    public void onGameLoaded() {
        if (gameManager.hasSelection()) {
            buyWindow.show();
        } else {
            buyWindow.hide();
        }
    }

    /**
     * For each hex that has a piece, this draws any blocked-move flash, decides whether the piece
     * animates, rebuilds its sprite when the hex value changes, and draws it. piece.frame holds
     * the value the piece was built for. A different value, or value 0 or 1, drops the animation
     * so the switch creates a new one; for example, a hex going from 10 to 11 loses its animation
     * and is rebuilt from getManSprites(2) with 500. The piece is drawn at the hex origin moved by
     * (1, -9).
     */
    public void drawPieces() {
        boolean shouldAnimate;
        int value;

        for (int index = 0; index < 840; ++index) {
            Piece piece = gameManager.getPiece(index);
            if (piece == null) {
                continue;
            }

            value = gameManager.getHexType(index);

            if ((selectedPieceIndex == index) && (selectionAnimating == true)) {
                if (animationTime >= 500) {
                    animationTime = 0;
                    selectionAnimating = false;
                } else {
                    // Each call adds 25 to the flash timer while drawing the flash.
                    animationTime += 25;
                    canvas.drawBitmap(bitmapManager.getOiBitmap(), pieceRect, highlightRect, null);
                }
            }

            shouldAnimate = true;

            final int UNIT_TYPE_FIRST = 10;
            final int UNIT_TYPE_LAST = 13;

            // Values 10..13 animate only while canAct holds, and 5 only while hasEnoughCoins
            // holds. Everything else stays still.
            if ((value >= UNIT_TYPE_FIRST) && (value <= UNIT_TYPE_LAST)) {
                if (!gameManager.canAct(index)) {
                    shouldAnimate = false;
                }
            } else if ((value != 5) || (gameManager.hasEnoughCoins(index) == false)) {
                shouldAnimate = false;
            }

            if ((value == 0) || (value == 1)
                || (value != piece.frame)) {
                if (piece.frame != -1) {
                    piece.frame = -1;
                    piece.animation = null;
                }
            } else if ((value == piece.frame) && (shouldAnimate != piece.visible)) {
                if (shouldAnimate == true) {
                    piece.animation.start();
                } else {
                    piece.animation.stop();
                }
                piece.visible = shouldAnimate;
            }

            tempPoint = Useful.hexToPoint(index, tempPoint);
            tempPoint.x += 21;

            float pieceOffsetX;
            float pieceOffsetY;

            pieceOffsetX = tempPoint.x - 20;
            pieceOffsetY = tempPoint.y - 9;

            // Values 3, 4, 8 and 9 set a static sprite on every call. Values 5 and 10 to 13 build
            // an animation only when none exists, passing 1700, 500 or 800 as its timing argument.
            switch (value) {
                case 5:
                    if (piece.animation == null) {
                        piece.initAnimation(bitmapManager.getVillageSprites(),
                                1700, (int) pieceOffsetX, (int) pieceOffsetY);
                    }
                    break;
                case 3:
                    piece.initSprite(bitmapManager.getPineBitmap(),
                            (int) pieceOffsetX, (int) pieceOffsetY);
                    break;
                case 4:
                    piece.initSprite(bitmapManager.getPalmBitmap(),
                            (int) pieceOffsetX, (int) pieceOffsetY);
                    break;
                case 8:
                    piece.initSprite(bitmapManager.getCastleBitmap(),
                            (int) pieceOffsetX, (int) pieceOffsetY);
                    break;
                case 9:
                    piece.initSprite(bitmapManager.getGraveBitmap(),
                            (int) pieceOffsetX, (int) pieceOffsetY);
                    break;
                case 10:
                    if (piece.animation == null) {
                        piece.initAnimation(bitmapManager.getManSprites(1),
                                500, (int) pieceOffsetX, (int) pieceOffsetY);
                    }
                    break;
                case 11:
                    if (piece.animation == null) {
                        piece.initAnimation(bitmapManager.getManSprites(2),
                                500, (int) pieceOffsetX, (int) pieceOffsetY);
                    }
                    break;
                case 12:
                    if (piece.animation == null) {
                        piece.initAnimation(bitmapManager.getManSprites(3),
                                500, (int) pieceOffsetX, (int) pieceOffsetY);
                    }
                    break;
                case 13:
                    if (piece.animation == null) {
                        piece.initAnimation(bitmapManager.getManSprites(4),
                                800, (int) pieceOffsetX, (int) pieceOffsetY);
                    }
                    break;
            }

            piece.frame = value;
            piece.visible = shouldAnimate;

            // shouldAnimate is true only for values 5 and 10 to 13, and the switch has given each
            // of those an animation by this point.
            if (!shouldAnimate) {
                if (piece.animation != null) {
                    piece.animation.stop();
                }
            } else if (!piece.animation.isPlaying()) {
                piece.animation.start();
            }

            if (piece.animation != null) {
                // Frames advance only while the game is ongoing, but the current frame is drawn
                // either way.
                if (gameManager.isGameOngoing()) {
                    piece.animation.advanceFrame();
                }
                piece.animation.draw(canvas);
            }
        }
    }

    /**
     * Shows the castle in the hand window, buys it, and refreshes the prices and buttons.
     */
    public void onRightBuy() {
        handWindow.showOverlay(bitmapManager.getCastleBitmap());
        gameManager.buyCastle();
        buyWindow.refresh();
    }

    /**
     * After buying a man, a showing tip 1 is followed by tip 2.
     */
    public void onLeftBuy() {
        gameManager.buyMan();
        tipWindow.dismiss();

        if (tipsEnabled && (tipType == 1)) {
            Point point = new Point();
            int capital = gameManager.getSelectedCapital();
            Useful.hexToPoint(capital, point);

            showTipWindow(2, point.x, point.y);
        }

        buyWindow.refresh();
    }

    /**
     * Runs only on the human turn while a move is possible. The warning message names unmoved
     * units, rich capitals, or both. The turn ends at once when the warning setting is off,
     * nothing is pending, or victory can be claimed; a claimable victory instead opens the
     * surrender prompt (1002). Otherwise the warning dialog (1003) opens and returns, and its OK
     * button finishes the round.
     */
    public void endTurn() {
        if (gameManager.isHumanTurn() && gameManager.canMove()) {
            String message = null;
            AlertDialogFragmentActivity alert = (AlertDialogFragmentActivity) getActivity();

            if (gameManager.hasUnmovedUnits() && gameManager.hasRichCapital()) {
                message = getString(R.string.still_active_men_villages);
            } else if (gameManager.hasRichCapital()) {
                message = getString(R.string.still_active_villages);
            } else if (gameManager.hasUnmovedUnits()) {
                message = getString(R.string.still_active_men);
            }

            boolean canClaimVictory = gameManager.canClaimVictory();
            if (!userSettings.getBoolean("USER_SETTINGS_SHOW_END_TURN_WARNING") || (message == null) || (canClaimVictory)) {
                if (canClaimVictory) {
                    alert.showAlertDialog(R.string.player_surrenders_title,
                                          getString(R.string.computer_surrenders), 1002, 1);
                } else {
                    gameManager.endHumanTurn();
                }
            } else {
                alert.showAlertDialog(R.string.end_turn_dialog_title, message, 1003, 1);
                return;
            }
            handWindow.hide();
            buyWindow.hide();

            if (tipsEnabled) {
                // After the turn ends, round 0 shows tip 4 and later rounds clear the tip.
                int tipIndex = gameManager.getRound() == 0 ? 4 : -1;
                showTipWindow(tipIndex, 0, 0);
            }
        }
    }

    /**
     * Each tick asks the manager to process the turn and then fully redraws the board, then
     * schedules itself again 25 ms later. The loop runs until stopLoopWithState or onTouchDown
     * removes it.
     */
    public void startLoopWithState() {
        handler = new Handler();

        gameLoopRunnable = new Runnable() {
            public void run() {
                if ((gameManager != null) && (gameManager.hasGame())) {
                    if (!updatingBoard) {
                        updatingBoard = true;

                        gameManager.endTurn();
                        drawMap();
                        drawHighlights();
                    }
                }

                updatingBoard = false;

                handler.postDelayed(this, 25);
            }
        };

        handler.post(gameLoopRunnable);
    }

    public void stopLoopWithState() {
        updatingBoard = false;

        if (handler != null) {
            handler.removeCallbacks(gameLoopRunnable);
        }

        gameLoopRunnable = null;
        handler = null;
    }

    /**
     * End Turn saves the game before ending the turn. After any click, the buy window is shown or
     * hidden to match whether a selection exists.
     */
    public void onClick(View button) {
        if (endTurnButton.equals(button)) {
            if (databaseService != null) {
                databaseService.saveGame(gameManager.getSeed(), gameManager.getGame(), null, bitmapManager.getHexagonBitmaps(), displayMetrics);
            }

            endTurn();
        } else if (undoButton.equals(button)) {
            gameManager.undoLastMove();
        } else if (undoAllButton.equals(button)) {
            gameManager.undoAll();
        } else if (surrenderButton.equals(button)) {
            AlertDialogFragmentActivity alert = (AlertDialogFragmentActivity) getActivity();
            alert.showAlertDialog(R.string.player_surrenders_title,
                                  getString(R.string.player_surrenders), 1001, 1);
        } else if (settingsButton.equals(button)) {
            GameActionListener activity = (GameActionListener) getActivity();
            activity.openSettings();
        } else if (helpButton.equals(button)) {
            GameActionListener activity = (GameActionListener) getActivity();
            activity.openHelp();
        }

        if (gameManager.hasSelection()) {
            buyWindow.show();
        } else {
            buyWindow.hide();
        }
    }

    /**
     * Binds the database service, which later starts the game through serviceConnection, and
     * restores the saved zoom level.
     */
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        final Activity activity = getActivity();
        Resources resources = activity.getResources();
        displayMetrics = resources.getDisplayMetrics();

        Intent gameViewService = new Intent(activity, DatabaseService.class);
        activity.bindService(gameViewService, serviceConnection, Context.BIND_AUTO_CREATE);

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        if (instanceState != null) {
            zoomLevel = instanceState.getFloat("ZOOM_LEVEL");
        }

        if (zoomLevel == 0) {
            zoomLevel = 1.0f;
        }
    }

    /**
     * Registers this fragment as the activity's dialog listener and inflates the HUD. The minimap,
     * buy window and hand window start hidden. It also creates the board bitmap and canvas that
     * both the minimap and the zoom view display.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialogFragmentActivity alertActivity = (AlertDialogFragmentActivity) activity;
        alertActivity.setListener(this);

        userSettings = new SettingsStore(activity);
        tipsEnabled = userSettings.getBoolean("SHOULD_SHOW_TIPS");
        texturedHexagons = userSettings.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS");

        rootLayout = (FrameLayout) inflater.inflate(R.layout.game_fragment_layout, null);
        mapWindow = (MapWindow) rootLayout.findViewById(R.id.mapView);
        mapWindow.setVisibility(View.INVISIBLE);
        buyWindow = (BuyWindow) rootLayout.findViewById(R.id.buyView);
        buyWindow.setVisibility(View.INVISIBLE);
        handWindow = (HandWindow) rootLayout.findViewById(R.id.handView);
        handWindow.setVisibility(View.INVISIBLE);
        endTurnButton = (ImageAndTextButton) rootLayout.findViewById(R.id.endTurnButton);
        endTurnButton.setTextColor(Color.WHITE);
        endTurnButton.setShadowLayer(5.0f, 0.5f, 0.5f, Color.BLACK);

        endTurnButton.setText("End Turn");
        turnView = (TextView) rootLayout.findViewById(R.id.turnView);
        undoButton = (ImageButton) rootLayout.findViewById(R.id.undoButton);
        undoAllButton = (ImageButton) rootLayout.findViewById(R.id.undoAllButton);
        surrenderButton = (ImageButton) rootLayout.findViewById(R.id.surrenderButton);
        helpButton = (ImageButton) rootLayout.findViewById(R.id.helpButton);
        settingsButton = (ImageButton) rootLayout.findViewById(R.id.settingsButton);
        zoomView = (ZoomableImageView) rootLayout.findViewById(R.id.zoomview);
        pieceSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, displayMetrics);
        pieceRect = new Rect(0, 0, pieceSize + 20, pieceSize + 20);

        handSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        hudMargin = handSize;

        boardBitmap = Bitmap.createBitmap(1280, 1138, Bitmap.Config.ARGB_4444);

        canvas = new Canvas(boardBitmap);

        mapWindow.setImageBitmap(boardBitmap);
        zoomView.setExternalTouchListener(this);
        zoomView.setImageBitmap(boardBitmap);

        applyZoomScale();

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(55);
        textPaint.setFakeBoldText(false);
        textPaint.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);

        tipWindow = new FadingPopup(activity, null);

        return rootLayout;
    }

    /**
     * Unbinds the service, then detaches the board bitmap from both views before recycling it,
     * because Android cannot draw a recycled bitmap.
     */
    public void onDestroy() {
        super.onDestroy();

        getActivity().unbindService(serviceConnection);

        zoomView.setWillNotDraw(true);
        zoomView.setImageBitmap(null);
        mapWindow.setImageBitmap(null);
        boardBitmap.recycle();
        boardBitmap = null;
    }

    /**
     * Stores the zoom view's matrix and scale in the manager, then unregisters the dialog listener
     * and hides the tip.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (gameManager != null) {
            gameManager.setTransform(zoomView.getImageMatrixValue());
            gameManager.setZoom(zoomView.getSaveScale());
        }

        AlertDialogFragmentActivity alertActivity = (AlertDialogFragmentActivity) getActivity();
        alertActivity.setListener(null);
        tipWindow.hide();
    }

    /**
     * Stops the loop and detaches this fragment before saving. Tips are switched off for good once
     * the game is over or victory can be claimed. The stored record for the seed is then merged
     * with this result and saved. When no record exists and the level is not over, the save
     * receives a null settings record.
     */
    public void onPause() {
        super.onPause();
        stopLoopWithState();
        mapWindow.stopBlink();
        gameManager.setListener(null);
        Game game = gameManager.getGame();
        if (game.isGameOver() || game.canClaimVictory()) {
            userSettings.setBoolean("SHOULD_SHOW_TIPS", false);
        }

        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final boolean surrendered = gameManager.hasSurrendered();
        final boolean won = gameManager.getGameWon();
        // Rounds are 0-based, so round 8 is stored as 9 turns.
        final int turnCount = gameManager.getRound() + 1;

        // Any exception from loading or saving is caught, so the windows and listeners below are
        // still detached.
        try {
            if (databaseService != null) {
                GameSettings gameSettings = databaseService.loadSettings(gameManager.getSeed());

                if (gameSettings == null) {
                    if (gameManager.isLevelOver()) {
                        gameSettings = new GameSettings();
                        gameSettings.setFinished(gameManager.isLevelOver());
                        gameSettings.setWon(won);
                        gameSettings.setSurrendered(surrendered);
                        gameSettings.setSeed(gameManager.getSeed());

                        if (won) {
                            gameSettings.setHighScore(turnCount);
                        }
                    }
                } else {
                    if (gameManager.isLevelOver()) {
                        gameSettings.setFinished(true);
                        // A stored surrender is cleared when this finish was not a surrender, and
                        // a new surrender is recorded only on a level never won.
                        if (gameSettings.isSurrendered() && !surrendered) {
                            gameSettings.setSurrendered(false);
                        }

                        // The stored high score keeps the fewest turns: stored 12, won in 9,
                        // becomes 9. It is also replaced when none is stored (0) or the won flag
                        // is not yet set.
                        if ((won) && ((gameSettings.getHighScore() == 0) || !gameSettings.isWon() || (turnCount < gameSettings.getHighScore()))) {
                            gameSettings.setHighScore(turnCount);
                        }

                        if (!gameSettings.isWon() && won) {
                            gameSettings.setWon(won);
                        }

                        if (!gameSettings.isWon() && surrendered) {
                            gameSettings.setSurrendered(surrendered);
                        }
                    } else {
                        // A level left unfinished clears the finished and surrendered flags and
                        // records the seed.
                        gameSettings.setSeed(gameManager.getSeed());
                        gameSettings.setSurrendered(false);
                        gameSettings.setFinished(false);
                    }
                }

                databaseService.saveGame(gameManager.getSeed(), gameManager.getGame(), gameSettings, bitmapManager.getHexagonBitmaps(), displayMetrics);
            }
        } catch(Exception e) {
        }

        if ((buyWindow != null) && buyWindow.isShown()) {
            buyWindow.hide();
        }

        if ((handWindow != null) && handWindow.isShown()) {
            handWindow.hide();
        }

        endTurnButton.setOnClickListener(null);

        undoButton.setOnClickListener(null);
        undoAllButton.setOnClickListener(null);
        surrenderButton.setOnClickListener(null);
        helpButton.setOnClickListener(null);
        settingsButton.setOnClickListener(null);

        // Detaches the board, the touch listener and the pieces. onResume reattaches the board and
        // touch listener.
        gameManager.setBoard(null);
        zoomView.setExternalTouchListener(null);
        gameManager.clearPieces();
    }

    /**
     * Finds the shared fragments, reloads the hexagon bitmaps if the texture or colour setting
     * changed, reattaches listeners and restarts the loop. The minimap's scheme is the stored one
     * plus 4 when textures are off, so scheme 2 untextured becomes 6.
     */
    public void onResume() {
        super.onResume();
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        bitmapManager = (SlayBitmapManagerFragment) fragmentManager.findFragmentByTag("BitmapManager");
        bitmapManager.loadAllBitmaps();
        gameManager = (GameManagerFragment) fragmentManager.findFragmentByTag("GameManager");
        gameManager.setBoard(this);

        if (bitmapManager != null) {
            if ((texturedHexagons != userSettings.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS")) || (colorScheme != userSettings.getColorScheme())) {
                bitmapManager.clearHexagonBitmaps();
                bitmapManager.loadHexagonBitmaps();
                texturedHexagons = userSettings.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS");
                colorScheme = userSettings.getColorScheme();
            }
        }

        zoomView.setExternalTouchListener(this);

        endTurnButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        undoAllButton.setOnClickListener(this);
        surrenderButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        startLoopWithState();

        colorScheme = userSettings.getColorScheme();
        if (!userSettings.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS")) {
            colorScheme += 4;
        }

        if (mapWindow != null) {
            mapWindow.setColorScheme(colorScheme);
        }

        mapWindow.startBlink();
    }

    /**
     * Saves the current zoom under the key that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState ) {
        outState.putFloat("ZOOM_LEVEL", zoomView.getSaveScale());
        super.onSaveInstanceState(outState);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    /**
     * Disables end turn, undo, undo-all and surrender, but leaves help and settings enabled.
     */
    public void disableButtons() {
        endTurnButton.setEnabled(false);
        undoAllButton.setEnabled(false);
        undoButton.setEnabled(false);
        surrenderButton.setEnabled(false);
    }

}

/*
 * Tests Play's takeover rules. moveBetween recovers the one move that turns one board into another
 * for a given side, and updateSide picks our side from the kings' rows unless setSide locked it.
 * observe advances toMove and known only when the new board follows from known by one move, and
 * GameLog records the game.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 托管的规则：轮次、由两盘推出对方那一步、按将帅定执子方。 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    static final String OPEN = Recognizer.OPENING_FEN;
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Unlocks the side and clears the flipped-rank flag so neither leaks into other tests.
     */
    @After public void auto() { Play.setSide((char) 0); Recognizer.flipRank = false; }

    @Test public void opponentMoveIsWorkedOutFromTwoBoards() {
        String h2e2 = Recognizer.applyMove(OPEN, "h2e2");
        assertEquals("h2e2", Play.moveBetween(OPEN, h2e2, 'w'));
        // The board differs by red's move, so asking for black's move gives null.
        assertNull("走的不是该走的一方", Play.moveBetween(OPEN, h2e2, 'b'));
        String capture = Recognizer.applyMove(h2e2, "e2e6");
        assertEquals("e2e6", Play.moveBetween(h2e2, capture, 'w'));
        // Two moves apart cannot be explained by one move, so the answer is null.
        assertNull("两步之差", Play.moveBetween(OPEN, Recognizer.applyMove(h2e2, "b0c2"), 'w'));
        assertNull(Play.moveBetween(OPEN, OPEN, 'w'));
    }

    @Test public void sideComesFromTheKingsUnlessLocked() {
        char[][] b = Recognizer.parseFen(OPEN);
        Play.updateSide(b);
        assertEquals('w', Play.ourSide);
        // Reversing only the row order moves each king to the other end of the board, which is
        // enough to switch the detected side.
        char[][] turned = new char[10][];
        for (int r = 0; r < 10; r++) turned[r] = b[9 - r];
        Play.updateSide(turned);
        assertEquals('b', Play.ourSide);
        Play.setSide('w');
        // With the side locked to red, the turned board no longer changes it.
        Play.updateSide(turned);
        assertEquals('w', Play.ourSide);
        assertTrue(Play.sideLocked());
    }

    @Test public void turnsFollowTheBoardAndTheLogHoldsTheGame() throws Exception {
        Play.setSide('b');
        Play p = Play.get(ctx);
        // Clears any position left from another test before the first observe.
        p.known = null;
        assertTrue(p.observe(OPEN));
        assertEquals("开局红先，轮到对方", 'w', p.toMove);
        String red = Recognizer.applyMove(OPEN, "b2e2");
        assertTrue(p.observe(red));
        assertEquals('b', p.toMove);
        assertEquals(red, p.known);
        // 我方走后盘面跳了两步：接不上，不动
        p.toMove = 'w';
        // Sets up the state after our move h9g7, with red to move.
        p.known = Recognizer.applyMove(red, "h9g7");
        // The observed board is two plies past known, so observe refuses it and leaves the turn
        // unchanged.
        assertFalse(p.observe(Recognizer.applyMove(Recognizer.applyMove(p.known, "h2e2"), "b9c7")));
        assertEquals('w', p.toMove);
        GameLog.get(ctx).end("测试");
        String log = new String(Files.readAllBytes(GameLog.get(ctx).file().toPath()), "UTF-8");
        assertTrue(log, log.contains("ourSide 黑(锁定)"));
        assertTrue(log, log.contains("POS " + OPEN + "  b2e2 -> " + red));
        assertTrue(log, log.contains("reason: 测试"));
    }
}

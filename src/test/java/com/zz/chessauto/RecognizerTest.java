/*
 * Paints boards with BoardPainter at two screen widths, finds the grid with BoardDetect, builds
 * piece templates from the opening, and reads positions back as FEN. A second test checks that a
 * black frame and a board scaled wrongly for its width are refused, each with its traced failure
 * reason.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import phone.BoardPainter;

/** 画出来的棋盘：标定、自采模板、读盘（BoardDetect / MarbleFind / Lanczos 走 Recognizer 的路）。 */
public class RecognizerTest {
    /**
     * A middle-game piece placement with no side or move fields, compared directly with the fen
     * that readPosition returns.
     */
    private static final String MID = "r1bakab1r/9/1cn3nc1/p1p1p1p1p/9/2P6/P3P1P1P/1C2C1N2/9/RNBAKAB1R";

    @After public void reset() { Scale.set(1.0); BoardDetect.TRACE = null; Recognizer.flipRank = false; }

    /** 1080 宽(patch 119 直取)与 720 宽(Lanczos)：开局自采模板，读开局、中局、倒置盘。 */
    @Test public void readsDrawnBoards() {
        for (int w : new int[]{1080, 720}) {
            // A 9:20 screen, so 1080 gives 2400 and 720 gives 1600.
            int h = w * 20 / 9;
            BoardPainter bp = new BoardPainter(w, h);
            Img open = new Img(w, h, bp.paint(Recognizer.parseFen(Recognizer.OPENING_FEN)));
            // A first scale guessed from the width, then refined from the detected column spacing
            // g.gx.
            Scale.set(Scale.estimate(w));
            Geo g = BoardDetect.detect(open);
            assertNotNull(BoardDetect.lastFail, g);
            Scale.set(Scale.byGx(g.gx));
            // Detected grid lines must lie within 1.5 px of where the painter drew them.
            for (int c = 0; c < 9; c++) assertEquals(bp.colX(c), g.cols[c], 1.5);
            for (int r = 0; r < 10; r++) assertEquals(bp.rowY(r), g.rows[r], 1.5);
            Recognizer rc = new Recognizer();
            Templates t = rc.buildTemplates(open, g, null);
            assertNotNull(t);
            assertEquals(Recognizer.OPENING_FEN, rc.readPosition(open, t).fen);
            char[][] mid = Recognizer.parseFen(MID), turned = new char[10][9], mirrored = new char[10][9];
            assertEquals(MID, rc.readPosition(new Img(w, h, bp.paint(mid)), t).fen);
            // 转 180° 显示(红在上)：flipRank 只倒行序，读出的是左右镜像的局面(Geo.pxFile 同样不镜像)
            for (int r = 0; r < 10; r++)
                for (int c = 0; c < 9; c++) { turned[r][c] = mid[9 - r][8 - c]; mirrored[r][c] = mid[r][8 - c]; }
            // Rotating 180° both reverses rows and mirrors files; undoing only the rows leaves the
            // file mirror in the result.
            assertEquals(Recognizer.toFen(mirrored), rc.readPosition(new Img(w, h, bp.paint(turned)), t).fen);
            assertTrue(Recognizer.flipRank);
        }
    }

    /** 黑帧：vrange 无；列距搜索区间按屏宽(此处按 1080)对不上 720 宽的盘：列距扫描无解。 */
    @Test public void noBoardFails() {
        Scale.set(1.0);
        StringBuilder tr = new StringBuilder();
        BoardDetect.TRACE = tr;
        // An all-black 720×1600 frame has no board, so detect returns null with a reason set.
        assertNull(BoardDetect.detect(new Img(720, 1600, new int[720 * 1600])));
        assertNotNull(BoardDetect.lastFail);
        assertTrue(tr.toString(), tr.toString().contains("vrange 无"));
        Img board = new Img(720, 1600, new BoardPainter(720, 1600).paint(Recognizer.parseFen(Recognizer.OPENING_FEN)));
        // The scale is still 1.0, so the column search range belongs to a 1080 screen and finds
        // nothing on the 720 board.
        assertNull(BoardDetect.detect(board));
        assertEquals("列距扫描无解", BoardDetect.lastFail);
        assertTrue(tr.toString(), tr.toString().contains("列距扫描无解"));
    }
}

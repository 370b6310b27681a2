/*
 * Runs Engine against the stand-in engine that phone.EngineInstall puts in nativeLibraryDir
 * (stubs/pikafish: fairy-stockfish behind a UCI shim): self test, asking with red and with black to
 * move, a mated position, refused weight files, and the UCI parsing rules that can go wrong.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.EngineInstall;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    // 中局（fairy-stockfish 自己下出来的），红走 / 黑走；以及黑方已被将死
    static final String RED = "r2akab1r/3n5/c3b2c1/p1p1p1C1p/9/1CP5P/P3p4/1N7/4An3/RNB1KAB1R w - - 10 13";
    /**
     * Same middle game as RED but one ply earlier, with 'b' to move.
     */
    static final String BLACK = "rn1akab1r/9/c3b2c1/p1p1p1C1p/9/1CP5P/P3p4/1N7/4An3/RNB1KAB1R b - - 9 12";
    /**
     * Black to move and already mated, so ask must return null.
     */
    static final String MATED = "R3k4/1R7/9/9/9/9/9/9/9/3K5 b - - 0 1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private Engine eng;

    /**
     * EngineInstall runs before Engine.get so nativeLibraryDir is already set when the singleton
     * is built.
     */
    @Before public void install() {
        ctx = RuntimeEnvironment.getApplication();
        EngineInstall.install(ctx);
        eng = Engine.get(ctx);
    }

    // Engine 是进程级单例：关掉引擎进程并清掉实例，下个测试用新 application 重建
    @After public void down() throws Exception {
        eng.shutdown();
        Field f = Engine.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test public void selfTestSearchesOpening() {
        StringBuilder sb = new StringBuilder();
        assertTrue(sb.toString(), eng.selfTest(sb));
        // Pulls search depth, node count and best move out of the text selfTest appended to sb.
        Matcher m = Pattern.compile("depth=(\\d+) .* nodes=(\\d+) .* best=(\\S+)").matcher(sb);
        assertTrue(sb.toString(), m.find());
        assertTrue(sb.toString(), Integer.parseInt(m.group(1)) > 0 && Long.parseLong(m.group(2)) > 0);
        // The best move from the opening must move one of red's own pieces onto an empty or black
        // square.
        assertOwnMove(Engine.START_FEN, m.group(3));
    }

    @Test public void asksBothSidesAndMated() {
        for (String fen : new String[] {RED, BLACK}) {
            Uci.Search s = eng.ask(fen, 8, 5000, null);
            // A null result is reported with the engine's last error as the failure message.
            assertNotNull(eng.lastError(), s);
            assertOwnMove(fen, s.best);
        }
        assertNull(eng.ask(MATED, 8, 5000, null));
        assertTrue(eng.lastError(), eng.lastError().startsWith("引擎没给出着法"));
    }

    @Test public void prepareNetRefusesWrongFiles() throws Exception {
        // Points nativeLibraryDir at an empty temp folder so prepareNet finds the file written
        // below, not the installed one.
        ctx.getApplicationInfo().nativeLibraryDir = tmp.getRoot().getPath();
        // Each header is paired by index with the reason text expected in lastError.
        byte[][] heads = {{0x1f, (byte) 0x8b}, {0x7f, 'E', 'L', 'F'}, {1, 2, 3, 4, 5, 6, 7, 8}};
        String[] why = {"gzip", "可执行文件", "版本哈希不符"};
        for (int i = 0; i < heads.length; i++) {
            // A 1 MiB file, the size EngineInstall writes, so only the leading bytes differ
            // between cases.
            byte[] b = new byte[1 << 20];
            System.arraycopy(heads[i], 0, b, 0, heads[i].length);
            Files.write(new File(tmp.getRoot(), Engine.NNUE_NAME).toPath(), b);
            // Refusal shows as a null return, with the reason left in lastError.
            assertNull(eng.prepareNet());
            assertTrue(eng.lastError(), eng.lastError().contains(why[i]));
        }
    }

    @Test public void parsesUciLines() {
        Uci.Search s = new Uci.Search();
        assertTrue(Uci.parseInfo("info depth 8 seldepth 9 multipv 1 score cp 54 nodes 15057 nps 259603"
                + " tbhits 0 time 58 pv c0e2 b9c7 h2h4", s));
        assertEquals(8, s.depth);
        assertEquals(15057, s.nodes);
        assertEquals(259603, s.nps);
        // scoreText joins the score kind and value, so cp 54 reads "cp 54".
        assertEquals("cp 54", s.scoreText());
        assertArrayEquals(new String[] {"c0e2", "b9c7", "h2h4"}, s.pv);
        // 第二条主变、不带分数的行都不算
        assertFalse(Uci.parseInfo("info depth 8 multipv 2 score cp -90 pv a0a1", s));
        assertFalse(Uci.parseInfo("info depth 9 currmove h2e2 currmovenumber 1", s));
        assertEquals(54, s.cp);
        assertEquals("c0e2", s.pv[0]);
        // 杀棋分：cp 跟着变成极值，不留旧值
        assertTrue(Uci.parseInfo("info depth 9 score mate -3 upperbound nodes 99 pv a0a1", s));
        assertEquals(-3, s.mate);
        assertTrue(s.cp < -20000);
        assertEquals("mate -3", s.scoreText());
        // Mate 0 is still a valid score, not treated as missing.
        assertTrue(Uci.parseInfo("info depth 0 score mate 0", s));
        assertEquals("mate 0", s.scoreText());
        // Switching back to a cp score replaces the mate text.
        assertTrue(Uci.parseInfo("info depth 10 score cp 12 pv h2e2", s));
        assertEquals("cp 12", s.scoreText());
        Uci.parseBest("bestmove h2e2 ponder h9g7", s);
        assertEquals("h2e2", s.best);
        Uci.Search none = new Uci.Search();
        // "(none)" leaves no best move, so ok() is false.
        Uci.parseBest("bestmove (none)", none);
        assertFalse(none.ok());
    }

    /** 着法起点是走棋方的子，落点不是己方的子。*/
    static void assertOwnMove(String fen, String mv) {
        assertTrue(fen + " " + mv, mv != null && mv.matches("[a-i][0-9][a-i][0-9]"));
        // "w" in the side field means red to move, and red pieces are uppercase.
        boolean red = fen.split(" ")[1].equals("w");
        char from = at(fen, mv, 0), to = at(fen, mv, 2);
        assertTrue(fen + " " + mv, from != ' ' && Character.isUpperCase(from) == red);
        // The target is either empty or holds an opposing piece, which is the case of a capture.
        assertTrue(fen + " " + mv, to == ' ' || Character.isUpperCase(to) != red);
    }

    /** FEN 里着法第 i 个字符起那一格上的子，空格为没子。*/
    static char at(String fen, String mv, int i) {
        // f counts down from the file index, 'a' giving 0 and 'i' giving 8.
        int f = mv.charAt(i) - 'a';
        // FEN lists ranks from 9 down to 0, so rank digit r picks field 9 - r; splitting on '/'
        // and space keeps the first ten fields as ranks. For example, file h (f=7) on field
        // "1C5C1": '1' gives 6, 'C' gives 5, '5' gives 0, and the next 'C' is returned.
        for (char c : fen.split("[/ ]")[9 - (mv.charAt(i + 1) - '0')].toCharArray()) {
            // A digit skips that many empty files.
            if (Character.isDigit(c)) f -= c - '0';
            else if (f-- == 0) return c;
            // f dropping below zero after a digit means the square fell inside that empty run.
            if (f < 0) return ' ';
        }
        return ' ';
    }
}

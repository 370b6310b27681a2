/*
 * Stands in for the xiangqi game app on the phone's screen. It holds the real position (FEN and
 * side to move) in Debian's fairy-stockfish (UCI_Variant xiangqi), which also lists the legal moves
 * (go perft 1) and plays the opponent at a low depth. BoardPainter draws the position at the screen
 * size with our side at the bottom, so as black the board is turned 180°; each new picture goes to
 * Projection as the screen. Taps go to the nearest grid point: the first on one of our pieces
 * selects it, the second on a legal target moves it, and the opponent answers after a short pause.
 */
package phone;

import com.zz.chessauto.Recognizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** 屏幕上的象棋 app：真实局面、点子走棋、对手应着。 */
final class GameScreen {

    static final String START = Recognizer.OPENING_FEN + " w - - 0 1";
    /** 对手想多久再落子（毫秒）、搜几层。 */
    static final int PAUSE_MS = 800, DEPTH = 3;

    final int w, h;
    private final BoardPainter painter;
    private final Process fs;
    private final PrintWriter to;
    private final BufferedReader from;

    private String fen;
    private char us;
    /** 已选中的子（棋盘坐标：行 0 = FEN 第一行，即黑方底线）；-1 = 没选。 */
    private int selR = -1, selC = -1;
    private long replyAt = -1;
    private List<String> legal = new ArrayList<>();

    GameScreen(int w, int h) throws IOException {
        this.w = w; this.h = h;
        painter = new BoardPainter(w, h);
        fs = new ProcessBuilder("/usr/games/fairy-stockfish").redirectErrorStream(true).start();
        to = new PrintWriter(fs.getOutputStream(), true);
        from = new BufferedReader(new InputStreamReader(fs.getInputStream()));
        until("uciok", "uci", "setoption name UCI_Variant value xiangqi");
    }

    /** 新开一局，我方执 side（'w' 红 / 'b' 黑）；红先，我方执黑时对手先走。 */
    void newGame(char side) throws IOException {
        fen = START; us = side; selR = -1; replyAt = -1;
        legal = perft();
        if (us == 'b') replyAt = System.currentTimeMillis() + PAUSE_MS;
        repaint();
        PhoneHost.say("对局：新开一局，我方执" + (us == 'w' ? "红" : "黑"));
    }

    private char toMove() { return fen.split(" ")[1].charAt(0); }

    /** 屏幕 (x,y) 的一下点击。 */
    void tap(int x, int y) throws IOException {
        int c = nearest(x, true), r = nearest(y, false);
        if (c < 0 || r < 0 || replyAt >= 0 || legal.isEmpty() || toMove() != us) return;
        if (us == 'b') { r = 9 - r; c = 8 - c; }
        char p = board()[r][c];
        if (p != '.' && (us == 'w') == Character.isUpperCase(p)) { selR = r; selC = c; return; }
        if (selR < 0) return;
        String m = sq(selR, selC) + sq(r, c);
        selR = -1;
        if (!legal.contains(m)) { PhoneHost.say("对局：" + m + " 不合法，取消选子"); return; }
        play(m, "我方");
        if (!legal.isEmpty()) replyAt = System.currentTimeMillis() + PAUSE_MS;
    }

    /** 到点了对手就应一着。 */
    void tick() throws IOException {
        if (replyAt < 0 || System.currentTimeMillis() < replyAt) return;
        replyAt = -1;
        List<String> out = until("bestmove", "position fen " + fen, "go depth " + DEPTH);
        play(out.get(out.size() - 1).split(" ")[1], "对手");
    }

    private void play(String m, String who) throws IOException {
        for (String l : until("Checkers", "position fen " + fen + " moves " + m, "d"))
            if (l.startsWith("Fen: ")) fen = l.substring(5);
        legal = perft();
        repaint();
        PhoneHost.say("对局：" + who + "走 " + m);
        if (legal.isEmpty()) PhoneHost.say("对局结束：" + (toMove() == us ? "我方" : "对手") + "无着可走，输了");
    }

    private List<String> perft() throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : until("Nodes searched", "position fen " + fen, "go perft 1"))
            if (l.matches("[a-i]\\d+[a-i]\\d+: \\d+")) out.add(l.substring(0, l.indexOf(':')));
        return out;
    }

    /** 发命令，读到以 end 开头的那行为止（含），返回读到的行。 */
    private List<String> until(String end, String... cmds) throws IOException {
        for (String c : cmds) to.println(c);
        List<String> lines = new ArrayList<>();
        for (String l; (l = from.readLine()) != null; ) {
            lines.add(l);
            if (l.startsWith(end)) return lines;
        }
        throw new IOException("fairy-stockfish 没有回答 " + end);
    }

    /** fairy 的记法：列 a–i 自红方左起，行 1–10 自红方底线起。 */
    private static String sq(int r, int c) { return "" + (char) ('a' + c) + (10 - r); }

    private char[][] board() { return Recognizer.parseFen(fen.split(" ")[0]); }

    /** 屏幕上看到的样子（顶行在前）：我方执黑时转 180°。 */
    private char[][] shown() {
        char[][] b = board();
        if (us == 'w') return b;
        char[][] s = new char[10][9];
        for (int r = 0; r < 10; r++) for (int c = 0; c < 9; c++) s[r][c] = b[9 - r][8 - c];
        return s;
    }

    private void repaint() { Projection.setScreen(w, h, painter.paint(shown())); }

    /** 离 v 最近的列（行）号；离格点超过半格算点在棋盘外，返回 -1。 */
    private int nearest(int v, boolean col) {
        int n = col ? 9 : 10, best = -1, bd = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int d = Math.abs((col ? painter.colX(i) : painter.rowY(i)) - v);
            if (d < bd) { bd = d; best = i; }
        }
        int gap = col ? painter.colX(1) - painter.colX(0) : painter.rowY(1) - painter.rowY(0);
        return 2 * bd <= gap ? best : -1;
    }

    /** 棋盘的文字样子，行列按屏幕上的顺序标出。 */
    String text() {
        char[][] s = shown();
        StringBuilder sb = new StringBuilder("我方执" + (us == 'w' ? "红" : "黑") + " · "
                + (legal.isEmpty() ? "已结束" : "轮到" + (toMove() == us ? "我方" : "对手"))
                + (selR >= 0 ? " · 已选 " + sq(selR, selC) : "") + "\n   ");
        for (int c = 0; c < 9; c++) sb.append((char) ('a' + (us == 'w' ? c : 8 - c))).append(' ');
        for (int r = 0; r < 10; r++) {
            sb.append(String.format("\n%2d ", us == 'w' ? 10 - r : r + 1));
            for (int c = 0; c < 9; c++) sb.append(s[r][c]).append(' ');
        }
        return sb.toString();
    }

    void close() { fs.destroy(); }
}

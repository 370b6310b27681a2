/*
 * Reads the engine's UCI output into one search result. parseInfo takes the score, depth, nodes,
 * nps and principal variation from an info line of the first PV and says whether it carried a
 * score; a mate score also sets cp to a value near MATE so cp keeps ordering scores. parseBest
 * takes the move of a bestmove line and leaves best null for "(none)" or anything not a move.
 */
package com.zz.chessauto;

import java.util.Arrays;

/** UCI 输出解析。*/
public final class Uci {

    private Uci() {}

    /** 杀棋分折成 cp 时用的基数：mate N 记作 ±(MATE - |N|)。*/
    static final int MATE = 30000;

    /** 一次搜索的结果。*/
    public static final class Search {
        public String fen;
        /** 着法，如 h2e2；没有为 null。*/
        public String best;
        /** 主变着法序列。*/
        public String[] pv;
        /** 分数（厘兵，走棋方视角）；mate 非 0 时为 ±(MATE - |mate|)。*/
        public int cp;
        /** N 步杀（负数为被杀）；0 为不是杀棋分，或 cp == -MATE 时为已被将死。*/
        public int mate;
        public int depth;
        public long nodes, nps;
        /** 自 go 起所费毫秒。*/
        public long ms;

        public boolean ok() { return best != null; }

        public String scoreText() {
            return mate != 0 || cp == -MATE ? "mate " + mate : "cp " + cp;
        }
    }

    /**
     * 解析一行 info；只认第一条主变（multipv 1）。
     *
     * @return 这一行带分数
     */
    public static boolean parseInfo(String line, Search s) {
        String[] t = line.trim().split("\\s+");
        for (int i = 1; i + 1 < t.length; i++)
            if (t[i].equals("multipv") && !t[i + 1].equals("1")) return false;
        boolean score = false;
        for (int i = 1; i < t.length; i++) {
            String k = t[i];
            if (k.equals("pv")) {
                s.pv = Arrays.copyOfRange(t, i + 1, t.length);
                break;
            }
            try {
                if (k.equals("depth")) s.depth = Integer.parseInt(t[++i]);
                else if (k.equals("nodes")) s.nodes = Long.parseLong(t[++i]);
                else if (k.equals("nps")) s.nps = Long.parseLong(t[++i]);
                else if (k.equals("score")) {
                    boolean mate = t[++i].equals("mate");
                    int n = Integer.parseInt(t[++i]);
                    s.mate = mate ? n : 0;
                    s.cp = !mate ? n : n > 0 ? MATE - n : -MATE - n;
                    score = true;
                }
            } catch (RuntimeException ignored) {   // 行尾截断或不是数
            }
        }
        return score;
    }

    /** 解析 bestmove 行：取第一个着法，ponder 不要；(none) 等非着法不填。*/
    public static void parseBest(String line, Search s) {
        String[] t = line.trim().split("\\s+");
        if (t.length > 1 && t[1].matches("[a-i][0-9][a-i][0-9]")) s.best = t[1];
    }
}

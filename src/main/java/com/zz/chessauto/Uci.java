package com.zz.chessauto;

/** SKELETON */
public final class Uci {
    private Uci() {}
    public static final class Search {
        public String fen, best; public String[] pv;
        public int cp, mate, depth; public long nodes, nps, ms;
        public boolean ok() { return best != null; }
        public String scoreText() { return "" + cp; }
    }
    public static boolean parseInfo(String line, Search s) { return false; }
    public static void parseBest(String line, Search s) {}
}

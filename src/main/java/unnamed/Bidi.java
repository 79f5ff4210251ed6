package unnamed;

/**
 * The Unicode bidirectional algorithm (UAX #9, without isolates) for one paragraph level: the
 * constructor resolves an embedding level for every character (rules X1 to I2), and map reorders
 * each line (rules L1 and L2). The character classes are the codes CharTable produces.
 */
public final class Bidi {
    private static final byte L = 0;
    private static final byte LRE = 1;
    private static final byte LRO = 2;
    private static final byte R = 3;
    private static final byte AL = 4;
    private static final byte RLE = 5;
    private static final byte RLO = 6;
    private static final byte PDF = 7;
    private static final byte EN = 8;
    private static final byte ES = 9;
    private static final byte ET = 10;
    private static final byte AN = 11;
    private static final byte CS = 12;
    private static final byte NSM = 13;
    private static final byte BN = 14;
    private static final byte B = 15;
    private static final byte S = 16;
    private static final byte WS = 17;
    private static final byte ON = 18;

    private static final int MAX_DEPTH = 61;

    private final byte[] initialTypes;
    private final byte paragraphLevel;
    private final byte[] types;
    private final byte[] levels;

    /**
     * types holds one class code per character; paragraphLevel is 0 for left-to-right text and 1
     * for right-to-left text.
     */
    public Bidi(byte[] types, byte paragraphLevel) {
        this.initialTypes = types;
        this.paragraphLevel = paragraphLevel;
        this.types = new byte[types.length];
        System.arraycopy(types, 0, this.types, 0, types.length);
        this.levels = new byte[types.length];
        resolveExplicitLevels();
        int[] kept = keptIndexes();
        // P1: every paragraph separator ends a paragraph, resolved on its own
        int start = 0;
        for (int i = 0; i < kept.length; i++) {
            if (initialTypes[kept[i]] == B || i == kept.length - 1) {
                int[] paragraph = new int[i + 1 - start];
                System.arraycopy(kept, start, paragraph, 0, paragraph.length);
                resolveRuns(paragraph);
                start = i + 1;
            }
        }
        levelRemoved();
    }

    private static boolean isRemoved(byte type) {
        return type == LRE || type == RLE || type == LRO || type == RLO || type == PDF || type == BN;
    }

    /**
     * X1 to X8: embedding levels and overrides from the explicit codes.
     */
    private void resolveExplicitLevels() {
        byte[] levelStack = new byte[MAX_DEPTH + 1];
        byte[] overrideStack = new byte[MAX_DEPTH + 1];
        int depth = 0;
        int invalidCount = 0;
        byte level = paragraphLevel;
        byte override = ON;
        for (int i = 0; i < types.length; i++) {
            byte type = types[i];
            if (type == RLE || type == LRE || type == RLO || type == LRO) {
                byte next;
                if (type == RLE || type == RLO) {
                    next = (byte) ((level + 1) | 1);
                } else {
                    next = (byte) ((level + 2) & ~1);
                }
                if (next <= MAX_DEPTH && invalidCount == 0) {
                    levelStack[depth] = level;
                    overrideStack[depth] = override;
                    depth++;
                    level = next;
                    if (type == RLO) {
                        override = R;
                    } else if (type == LRO) {
                        override = L;
                    } else {
                        override = ON;
                    }
                } else {
                    invalidCount++;
                }
                levels[i] = level;
            } else if (type == PDF) {
                if (invalidCount > 0) {
                    invalidCount--;
                } else if (depth > 0) {
                    depth--;
                    level = levelStack[depth];
                    override = overrideStack[depth];
                }
                levels[i] = level;
            } else if (type == B) {
                // a paragraph separator ends every embedding
                depth = 0;
                invalidCount = 0;
                level = paragraphLevel;
                override = ON;
                levels[i] = paragraphLevel;
            } else {
                levels[i] = level;
                if (override != ON && type != BN) {
                    types[i] = override;
                }
            }
        }
    }

    /**
     * X9: the indexes of the characters that take part in W1 to I2.
     */
    private int[] keptIndexes() {
        int count = 0;
        for (int i = 0; i < types.length; i++) {
            if (!isRemoved(initialTypes[i])) {
                count++;
            }
        }
        int[] kept = new int[count];
        count = 0;
        for (int i = 0; i < types.length; i++) {
            if (!isRemoved(initialTypes[i])) {
                kept[count++] = i;
            }
        }
        return kept;
    }

    /**
     * X10: each run of equal levels in a paragraph is resolved with its start and end types.
     */
    private void resolveRuns(int[] kept) {
        // the run boundaries use the explicit levels, before I1 and I2 raise any of them
        byte[] embedding = new byte[levels.length];
        System.arraycopy(levels, 0, embedding, 0, levels.length);
        int start = 0;
        while (start < kept.length) {
            byte level = embedding[kept[start]];
            int end = start + 1;
            while (end < kept.length && embedding[kept[end]] == level) {
                end++;
            }
            byte before = start == 0 ? paragraphLevel : embedding[kept[start - 1]];
            byte after = end == kept.length ? paragraphLevel : embedding[kept[end]];
            byte sor = directionOf(Math.max(before, level));
            byte eor = directionOf(Math.max(after, level));
            int[] run = new int[end - start];
            System.arraycopy(kept, start, run, 0, run.length);
            resolveWeakTypes(run, sor);
            resolveNeutralTypes(run, sor, eor, level);
            resolveImplicitLevels(run, level);
            start = end;
        }
    }

    private static byte directionOf(int level) {
        return (level & 1) == 0 ? L : R;
    }

    /**
     * W1 to W7.
     */
    private void resolveWeakTypes(int[] run, byte sor) {
        int n = run.length;
        // W1: a non-spacing mark takes the type before it
        for (int i = 0; i < n; i++) {
            if (types[run[i]] == NSM) {
                types[run[i]] = i == 0 ? sor : types[run[i - 1]];
            }
        }
        // W2: a European number after Arabic letters becomes an Arabic number
        for (int i = 0; i < n; i++) {
            if (types[run[i]] == EN) {
                for (int j = i - 1; j >= 0; j--) {
                    byte t = types[run[j]];
                    if (t == L || t == R || t == AL) {
                        if (t == AL) {
                            types[run[i]] = AN;
                        }
                        break;
                    }
                }
            }
        }
        // W3
        for (int i = 0; i < n; i++) {
            if (types[run[i]] == AL) {
                types[run[i]] = R;
            }
        }
        // W4: one separator between two numbers of the same kind joins them
        for (int i = 1; i < n - 1; i++) {
            byte t = types[run[i]];
            byte prev = types[run[i - 1]];
            byte next = types[run[i + 1]];
            if (t == ES && prev == EN && next == EN) {
                types[run[i]] = EN;
            } else if (t == CS && prev == EN && next == EN) {
                types[run[i]] = EN;
            } else if (t == CS && prev == AN && next == AN) {
                types[run[i]] = AN;
            }
        }
        // W5: terminators next to a European number become part of it
        for (int i = 0; i < n; i++) {
            if (types[run[i]] == ET) {
                int end = i;
                while (end < n && types[run[end]] == ET) {
                    end++;
                }
                boolean touches = (i > 0 && types[run[i - 1]] == EN) || (end < n && types[run[end]] == EN);
                if (touches) {
                    for (int j = i; j < end; j++) {
                        types[run[j]] = EN;
                    }
                }
                i = end - 1;
            }
        }
        // W6: the remaining separators and terminators are neutral
        for (int i = 0; i < n; i++) {
            byte t = types[run[i]];
            if (t == ES || t == ET || t == CS) {
                types[run[i]] = ON;
            }
        }
        // W7: a European number after left-to-right text is left-to-right
        for (int i = 0; i < n; i++) {
            if (types[run[i]] == EN) {
                byte strong = sor;
                for (int j = i - 1; j >= 0; j--) {
                    byte t = types[run[j]];
                    if (t == L || t == R) {
                        strong = t;
                        break;
                    }
                }
                if (strong == L) {
                    types[run[i]] = L;
                }
            }
        }
    }

    private static boolean isNeutral(byte type) {
        return type == B || type == S || type == WS || type == ON;
    }

    /**
     * Direction a resolved type gives its neighbours in N1; numbers count as right-to-left.
     */
    private static byte strongDirection(byte type) {
        return type == L ? L : R;
    }

    /**
     * N1 and N2.
     */
    private void resolveNeutralTypes(int[] run, byte sor, byte eor, byte level) {
        int n = run.length;
        for (int i = 0; i < n; i++) {
            if (isNeutral(types[run[i]])) {
                int end = i;
                while (end < n && isNeutral(types[run[end]])) {
                    end++;
                }
                byte leading = i == 0 ? sor : strongDirection(types[run[i - 1]]);
                byte trailing = end == n ? eor : strongDirection(types[run[end]]);
                byte resolved = leading == trailing ? leading : directionOf(level);
                for (int j = i; j < end; j++) {
                    types[run[j]] = resolved;
                }
                i = end - 1;
            }
        }
    }

    /**
     * I1 and I2.
     */
    private void resolveImplicitLevels(int[] run, byte level) {
        for (int i = 0; i < run.length; i++) {
            byte t = types[run[i]];
            if ((level & 1) == 0) {
                if (t == R) {
                    levels[run[i]] = (byte) (level + 1);
                } else if (t == AN || t == EN) {
                    levels[run[i]] = (byte) (level + 2);
                }
            } else if (t == L || t == EN || t == AN) {
                levels[run[i]] = (byte) (level + 1);
            }
        }
    }

    /**
     * The characters X9 set aside take the level of the character before them.
     */
    private void levelRemoved() {
        byte previous = paragraphLevel;
        for (int i = 0; i < levels.length; i++) {
            if (isRemoved(initialTypes[i])) {
                levels[i] = previous;
            } else {
                previous = levels[i];
            }
        }
    }

    /**
     * Visual order of each line: lineBreaks holds the end offset of every line, the last being the
     * text length. Entry i of the result is the index of the character shown at position i.
     */
    public final int[] map(int[] lineBreaks) {
        int[] result = new int[levels.length];
        int start = 0;
        for (int line = 0; line < lineBreaks.length; line++) {
            int end = lineBreaks[line];
            byte[] lineLevels = lineLevels(start, end);
            int[] order = reorder(lineLevels);
            for (int i = 0; i < order.length; i++) {
                result[start + i] = start + order[i];
            }
            start = end;
        }
        return result;
    }

    /**
     * L1: separators, and white space before them or at the end of the line, go back to the
     * paragraph level.
     */
    private byte[] lineLevels(int start, int end) {
        byte[] lineLevels = new byte[end - start];
        System.arraycopy(levels, start, lineLevels, 0, lineLevels.length);
        boolean trailing = true;
        for (int i = end - 1; i >= start; i--) {
            byte t = initialTypes[i];
            if (t == B || t == S) {
                lineLevels[i - start] = paragraphLevel;
                trailing = true;
            } else if (t == WS || isRemoved(t)) {
                if (trailing) {
                    lineLevels[i - start] = paragraphLevel;
                }
            } else {
                trailing = false;
            }
        }
        return lineLevels;
    }

    /**
     * L2: from the highest level down to the lowest odd level, every run at that level or higher
     * is reversed.
     */
    private static int[] reorder(byte[] lineLevels) {
        int n = lineLevels.length;
        int[] order = new int[n];
        byte highest = 0;
        byte lowestOdd = MAX_DEPTH + 2;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            byte level = lineLevels[i];
            if (level > highest) {
                highest = level;
            }
            if ((level & 1) != 0 && level < lowestOdd) {
                lowestOdd = level;
            }
        }
        for (int level = highest; level >= lowestOdd; level--) {
            for (int i = 0; i < n; i++) {
                if (lineLevels[i] >= level) {
                    int end = i + 1;
                    while (end < n && lineLevels[end] >= level) {
                        end++;
                    }
                    for (int a = i, b = end - 1; a < b; a++, b--) {
                        int index = order[a];
                        order[a] = order[b];
                        order[b] = index;
                        byte swap = lineLevels[a];
                        lineLevels[a] = lineLevels[b];
                        lineLevels[b] = swap;
                    }
                    i = end;
                }
            }
        }
        return order;
    }
}

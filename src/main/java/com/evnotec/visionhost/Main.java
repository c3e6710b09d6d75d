/*
 * Runs a line-oriented request loop over standard input and output that locates a needle image
 * inside a haystack image, using Sikuli classes loaded by reflection. main prints a READY banner,
 * then passes each non-blank line to handle, which answers PING or parses a tab-separated FIND
 * request. For a FIND, findOne is called once per requested scale on one shared finder and
 * pattern, and the highest-scoring match is kept. Each request produces exactly one reply line,
 * and any exception becomes a failed RESULT line carrying the encoded error text.
 */
package com.evnotec.visionhost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public final class Main {
    private static final Base64.Decoder B64D = Base64.getDecoder();
    private static final Base64.Encoder B64E = Base64.getEncoder();

    private static Class<?> finderClass;
    private static Class<?> patternClass;
    private static Constructor<?> finderCtor;
    private static Constructor<?> patternCtor;
    private static Method patternSimilar;
    private static Method patternResize;
    private static Method finderFind;
    private static Method finderHasNext;
    private static Method finderNext;
    private static Method matchGetScore;
    private static Field regionX;
    private static Field regionY;
    private static Field regionW;
    private static Field regionH;

    public static void main(String[] args) throws Exception {
        // Fixing the root locale keeps the decimal separator in %.6f output a dot on any host, so
        // clients can parse scores and scales.
        Locale.setDefault(Locale.ROOT);
        try (
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            PrintWriter stdout = new PrintWriter(System.out, true, StandardCharsets.UTF_8)
        ) {
            // The stdout writer was opened with auto-flush, so this banner and every
            // println/printf reply reach the client immediately.
            stdout.println("READY\t1\tEvnoTecVisionHost");
            String line;
            while ((line = stdin.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    handle(line, stdout);
                } catch (Throwable error) {
                    // Failures, including malformed requests and reflection errors, still answer
                    // with the request id so the client can pair the reply; the loop then
                    // continues with the next line.
                    String id = extractId(line);
                    stdout.printf(Locale.ROOT, "RESULT\t%s\tfalse\t0.000000\t0\t0\t0\t0\t1.000000\t%s%n", id, b64(error.getClass().getSimpleName() + ": " + safeMessage(error)));
                }
            }
        }
    }

    private static void handle(String line, PrintWriter stdout) throws Exception {
        // Limit -1 keeps trailing empty fields, so a FIND with an empty last column still counts
        // as 7 parts for the check below.
        String[] parts = line.split("\\t", -1);
        if (parts.length >= 2 && "PING".equals(parts[0])) {
            stdout.printf("PONG\t%s\t1%n", parts[1]);
            return;
        }
        if (parts.length != 7 || !"FIND".equals(parts[0])) {
            throw new IllegalArgumentException("Unsupported request");
        }

        // FIND <id> <haystack b64> <needle b64> <similarity> <comma-separated scales> <stop early>
        String id = parts[1];
        String haystackPath = fromB64(parts[2]);
        String needlePath = fromB64(parts[3]);
        // Double.parseDouble and Float.parseFloat are locale-independent, so requests must use dot
        // decimals such as 0.85.
        double similarity = Double.parseDouble(parts[4]);
        String[] scaleTokens = parts[5].split(",");
        // Only "true" in any case enables early stop; any other text means false.
        boolean stopAfterPerfect = Boolean.parseBoolean(parts[6]);

        ensureOculixReflection();
        Object finder = finderCtor.newInstance(haystackPath);
        Object pattern = patternCtor.newInstance(needlePath);
        patternSimilar.invoke(pattern, similarity);

        MatchData best = null;
        for (String token : scaleTokens) {
            if (token.isBlank()) {
                continue;
            }
            MatchData candidate = findOne(finder, pattern, Float.parseFloat(token));
            if (candidate == null) {
                continue;
            }
            // Strict comparison keeps the earlier scale on ties. With scales "1.0,0.9", scores
            // 0.90 then 0.996 and early stop on, 0.9 becomes best and the loop ends.
            if (best == null || candidate.score > best.score) {
                best = candidate;
                if (stopAfterPerfect && candidate.score >= 0.995d) {
                    break;
                }
            }
        }

        // No match at any scale reports found=false with scale 1.0 and an empty message column.
        if (best == null) {
            stdout.printf(Locale.ROOT, "RESULT\t%s\tfalse\t0.000000\t0\t0\t0\t0\t1.000000\t%n", id);
            return;
        }

        stdout.printf(Locale.ROOT, "RESULT\t%s\ttrue\t%.6f\t%d\t%d\t%d\t%d\t%.6f\t%n",
            id,
            best.score,
            best.x,
            best.y,
            best.w,
            best.h,
            best.scale);
    }

    private static MatchData findOne(Object finder, Object pattern, float scale) throws Exception {
        // resize mutates the shared pattern, so every call sets its own scale before find rather
        // than relying on an earlier call.
        patternResize.invoke(pattern, scale);
        finderFind.invoke(finder, pattern);
        // Only the first match from the finder is read for this scale.
        if (!(Boolean) finderHasNext.invoke(finder)) {
            return null;
        }
        Object match = finderNext.invoke(finder);
        if (match == null) {
            return null;
        }
        double score = (Double) matchGetScore.invoke(match);
        return new MatchData(score, regionX.getInt(match), regionY.getInt(match), regionW.getInt(match), regionH.getInt(match), scale);
    }

    // Resolves the Sikuli/Oculix API lazily by reflection so it is only needed on the classpath at runtime.
    private static synchronized void ensureOculixReflection() throws Exception {
        if (finderClass != null) {
            return;
        }
        finderClass = Class.forName("org.sikuli.script.Finder");
        patternClass = Class.forName("org.sikuli.script.Pattern");
        Class<?> matchClass = Class.forName("org.sikuli.script.Match");
        Class<?> elementClass = Class.forName("org.sikuli.script.Element");

        finderCtor = finderClass.getConstructor(Object.class);
        patternCtor = patternClass.getConstructor(String.class);
        patternSimilar = patternClass.getMethod("similar", double.class);
        patternResize = patternClass.getMethod("resize", float.class);
        finderFind = finderClass.getMethod("find", patternClass);
        finderHasNext = finderClass.getMethod("hasNext");
        finderNext = finderClass.getMethod("next");
        matchGetScore = matchClass.getMethod("getScore");
        // getInt is later called on Match objects, which works only if Match is an Element
        // subclass; otherwise it throws and the error RESULT is returned.
        regionX = elementClass.getField("x");
        regionY = elementClass.getField("y");
        regionW = elementClass.getField("w");
        regionH = elementClass.getField("h");
    }

    private static String extractId(String line) {
        // Limit 3 splits off just the command and id, so "FIND\t42\t..." yields "42", and a line
        // without a tab yields "0".
        String[] parts = line.split("\\t", 3);
        return parts.length >= 2 ? parts[1] : "0";
    }

    private static String fromB64(String value) {
        // Malformed Base64 makes decode throw IllegalArgumentException, which main turns into an
        // error RESULT.
        return new String(B64D.decode(value), StandardCharsets.UTF_8);
    }

    private static String b64(String value) {
        return B64E.encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        if (message == null) {
            return "no message";
        }
        // Tabs and line breaks become spaces so the message stays a single line before it is
        // Base64-encoded.
        return message.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Holds one scale's first match together with the scale that produced it, so the reply can
     * report which scale won.
     */
    private record MatchData(double score, int x, int y, int w, int h, float scale) {
    }
}

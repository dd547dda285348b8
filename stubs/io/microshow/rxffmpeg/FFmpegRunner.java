// Shared helper of the ffmpeg stand-ins (RxFFmpeg, EpMedia, FFmpegCommand): runs Debian's /usr/bin/ffmpeg.
package io.microshow.rxffmpeg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegRunner {
    /** percent 0..100 of the duration, timeMs: position reached in the output */
    public interface Progress {
        void onProgress(int percent, long timeMs);
    }

    static volatile boolean debug;
    /** [[HH:]MM:]SS[.m], as ffmpeg prints and reads times */
    private static final String CLOCK = "(?:(?:(\\d+):)?(\\d+):)?(\\d+(?:\\.\\d+)?)";
    private static final Pattern SPAN = Pattern.compile(CLOCK), DURATION = Pattern.compile("Duration: " + CLOCK),
            TIME = Pattern.compile("time=" + CLOCK);

    /** the last lines ffmpeg printed, set by run() */
    public String message = "";
    private Process process;
    private boolean cancelled;

    /**
     * Runs ffmpeg on args (a leading "ffmpeg" token is dropped) and blocks until it ends.
     * durationMs <= 0: the first "-t" length, else the first input's duration ffmpeg prints.
     * Returns ffmpeg's exit code, -1 when it could not run or was cancelled before starting.
     */
    public int run(String[] args, long durationMs, Progress progress) {
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-hide_banner", "-nostdin"));
        cmd.addAll(Arrays.asList(args).subList(args.length > 0 && args[0].equals("ffmpeg") ? 1 : 0, args.length));
        if (debug) System.out.println(String.join(" ", cmd));
        int t = Arrays.asList(args).indexOf("-t");
        Matcher m;
        if (durationMs <= 0 && t >= 0 && t + 1 < args.length && (m = SPAN.matcher(args[t + 1])).matches()) {
            durationMs = millis(m);
        }
        Deque<String> tail = new ArrayDeque<>();
        try {
            Process p;
            synchronized (this) {
                if (cancelled) {
                    message = "cancelled";
                    return -1;
                }
                p = process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            Scanner err = new Scanner(p.getErrorStream(), StandardCharsets.UTF_8).useDelimiter("[\r\n]+");
            while (err.hasNext()) {
                String line = err.next();
                if (debug) System.out.println(line);
                m = DURATION.matcher(line);
                if (durationMs <= 0 && m.find()) durationMs = millis(m);
                else if ((m = TIME.matcher(line)).find() && progress != null) {
                    long done = millis(m);
                    progress.onProgress(durationMs > 0 ? (int) Math.min(100, done * 100 / durationMs) : 0, done);
                }
                tail.addLast(line);
                if (tail.size() > 5) tail.removeFirst();
            }
            int code = p.waitFor();
            message = String.join("\n", tail);
            return code;
        } catch (IOException | InterruptedException e) {
            message = e.toString();
            return -1;
        }
    }

    /** stops the run: the process is destroyed, run() returns its non-zero exit code */
    public synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    private static long millis(Matcher m) {
        return (long) ((number(m.group(1)) * 3600 + number(m.group(2)) * 60 + number(m.group(3))) * 1000);
    }

    private static double number(String s) {
        return s == null ? 0 : Double.parseDouble(s);
    }
}

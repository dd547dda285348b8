// Stand-in for EpMedia's Jni.VideoUitls: media facts read with Debian's ffprobe.
package Jni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VideoUitls {
    /** the file's duration in ms, 0 when ffprobe cannot tell */
    public static long getDuration(String path) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return p.waitFor() == 0 ? (long) (Double.parseDouble(out) * 1000) : 0;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }
}

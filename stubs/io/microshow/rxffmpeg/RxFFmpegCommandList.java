// Stand-in for RxFFmpeg's RxFFmpegCommandList (io.microshow.rxffmpeg): collects ffmpeg arguments.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {
    /**
     * Starts empty, unlike RxFFmpeg's, which begins with "ffmpeg", "-y".
     */
    private final List<String> args = new ArrayList<>();

    public RxFFmpegCommandList append(String arg) {
        args.add(arg);
        return this;
    }

    public String[] build() {
        return args.toArray(new String[0]);
    }
}

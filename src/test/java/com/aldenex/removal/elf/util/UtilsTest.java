package com.aldenex.removal.elf.util;

import static org.junit.Assert.assertEquals;

import com.aldenex.removal.elf.TestSupport;
import com.aldenex.removal.elf.model.TransformTypeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.microshow.rxffmpeg.FFmpegRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** FormatAudioActivity runs "-i in -ss s -t t <cmd> out.<type>": each offered type must come out in its own codec. */
    @Test
    public void everyTransformTypeWritesItsCodec() {
        File in = TestSupport.makeAudio("tone.mp3", 1.5);
        Map<String, String> codecs = Map.of("MP3", "mp3", "WAV", "pcm_s16le", "AAC", "aac", "M4A", "aac",
                "FLAC", "flac", "OGG", "vorbis", "WMA", "wmav2", "OPUS", "opus");
        for (TransformTypeModel t : ThisUtils.getTransformType()) {
            File out = new File(in.getParent(), "out." + t.getType().toLowerCase());
            List<String> args = new ArrayList<>(Arrays.asList("-i", in.getPath(), "-ss", "0", "-t", "1"));
            args.addAll(Arrays.asList(t.getCmd().split(" ")));
            args.add(out.getPath());
            assertEquals(t.getType(), 0, new FFmpegRunner().run(args.toArray(new String[0]), 0, (p, ms) -> { }));
            assertEquals(t.getType(), codecs.get(t.getType()), TestSupport.codec(out));
        }
    }

    /** The archive folder handed on as "savepath" is a real place (a dotted parent keeps its name); ffmpeg gets HH:mm:ss. */
    @Test
    public void savePathAndTimeTexts() {
        assertEquals("/sd/a.b/x", ThisUtils.getFileNameNoEx("/sd/a.b/x.txt"));
        assertEquals("/sd/a.b/dir", ThisUtils.getFileNameNoEx("/sd/a.b/dir"));
        assertEquals("01:02:05", MediaUtils.updateTime3(3725000L));
        assertEquals("00:01:10", MediaUtils.calcTime3("00:59:20", "01:00:30"));
    }
}

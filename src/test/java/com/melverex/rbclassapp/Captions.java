package com.melverex.rbclassapp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Captions for runs and tests (J9). */
public class Captions {
    /** A WebVTT file, lang.vtt, of those lines: one cue each, the n-th from n*3+1 s to n*3+3 s. */
    public static File vtt(File dir, String lang, String... lines) throws IOException {
        StringBuilder text = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < lines.length; i++) {
            text.append(String.format("%d\n00:00:%02d.000 --> 00:00:%02d.000\n%s\n\n", i + 1, i * 3 + 1, i * 3 + 3, lines[i]));
        }
        File file = new File(dir, lang + ".vtt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}

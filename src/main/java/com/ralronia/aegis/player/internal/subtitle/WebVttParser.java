package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.ParsedSubtitles;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads WebVTT one line at a time. The type of the previous line decides how the current line is
 * read.
 */
public class WebVttParser {

    public static final String[] BYTE_ORDER_MARKS = {"\ufeff"};

    public ParsedSubtitles parse(InputStream inputStream) throws Exception {
        return parse(inputStream, false);
    }

    /**
     * With consumeEmptySubtitles set, a blank line right after a timecode throws instead of
     * closing the cue. Badly formed timecodes and stray text also throw.
     */
    public ParsedSubtitles parse(InputStream inputStream, boolean consumeEmptySubtitles) throws Exception {
        final int LINE_TYPE_WEBVTT = 1; // first line webvtt
        final int LINE_TYPE_PREAMBLE = 2; // after the header
        final int LINE_TYPE_COMMENT = 3; // after a finished cue
        final int LINE_TYPE_CUE_ID = 4; // cue id
        final int LINE_TYPE_TIMECODE = 5; // timecode line
        final int LINE_TYPE_TEXT = 6; // content lines
        final int LINE_TYPE_BLOCK = 7; // header metadata, NOTE, STYLE or REGION block, skipped up to a blank line

        ParsedSubtitles parsedSubtitles = new ParsedSubtitles();

        BufferedReader textReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8));

        SubtitleCue stagedCue = null;
        StringBuilder textToWrite = new StringBuilder();

        String line;
        int lastLineType = LINE_TYPE_WEBVTT;

        // End of file after a cue's text closes that cue as a blank line does.
        while ((line = textReader.readLine()) != null || lastLineType == LINE_TYPE_TEXT) {

            // Because of trimming, indentation and trailing spaces never shift the fixed column
            // checks below.
            line = line == null ? "" : line.trim();

            // Only the first line may carry a byte order mark.
            if (lastLineType == LINE_TYPE_WEBVTT) { // first line may start with a byte order mark
                line = stripBom(line);
            }

            // A first line other than WEBVTT, alone or followed by a space or tab and text such as
            // "WEBVTT - title", falls through to the "Unexpected line" exception.
            if (lastLineType == LINE_TYPE_WEBVTT && (line.equals("WEBVTT") || line.startsWith("WEBVTT ") || line.startsWith("WEBVTT\t"))) { // webvtt line, skip and continue
                // Header metadata lines may follow it up to the first blank line.
                lastLineType = LINE_TYPE_BLOCK;
                continue; // next iteration
            }

            if (lastLineType == LINE_TYPE_BLOCK) {
                if (line.isEmpty()) {
                    lastLineType = LINE_TYPE_PREAMBLE;
                }
                continue; // next iteration
            }

            if (lastLineType == LINE_TYPE_PREAMBLE || lastLineType == LINE_TYPE_COMMENT) {
                if (line.isEmpty()) {
                    continue; // next iteration
                }
                // Comment and style blocks hold no cue.
                if (line.equals("NOTE") || line.startsWith("NOTE ") || line.equals("STYLE") || line.equals("REGION")) {
                    lastLineType = LINE_TYPE_BLOCK;
                    continue; // next iteration
                }
                stagedCue = new SubtitleCue();
                // An arrow at column 13 fits hh:mm:ss.mmm, and one at column 10 fits mm:ss.mmm. In
                // "00:01:02.500 --> 00:01:04.000", "-->" sits at 13 to 15. The length check comes
                // first so that substring cannot go out of range. Any other line becomes the cue
                // id.
                if (line.length() >= 16 && (line.substring(13, 16).equals("-->") || line.substring(10, 13).equals("-->"))) {
                    // no cue id, this line is already the timecode
                    lastLineType = LINE_TYPE_CUE_ID;
                } else {
                    stagedCue.setId(line); // can use this as id
                    lastLineType = LINE_TYPE_CUE_ID;
                    continue; // next iteration
                }
            }

            if (lastLineType == LINE_TYPE_CUE_ID) {
                // get start and end times
                if (line.length() >= 29 && line.substring(13, 16).equals("-->")) {
                    stagedCue.setStartTime(parseTimecode(line.substring(0, 12)));
                    stagedCue.setEndTime(parseTimecode(line.substring(17, 29)));
                } else if (line.length() >= 23 && line.substring(10, 13).equals("-->")) {
                    stagedCue.setStartTime(parseTimecode(line.substring(0, 9)));
                    stagedCue.setEndTime(parseTimecode(line.substring(14, 23)));
                } else {
                    // The line after a cue id must be a timecode.
                    throw new Exception("Timecode textLine is badly formatted: " + line);
                }
                lastLineType = LINE_TYPE_TIMECODE;
                continue; // next iteration
            }

            // Without the flag, this blank line adds the cue with no lines.
            if (lastLineType == LINE_TYPE_TIMECODE && line.isEmpty() && consumeEmptySubtitles) {
                throw new Exception("Empty subtitle is not allowed in WebVTT for cue at timecode: "
                        + stagedCue.getStartTime());
            }

            // at this point, can only be reading subtitle textToWrite
            if ((lastLineType == LINE_TYPE_TIMECODE || lastLineType == LINE_TYPE_TEXT) && line.isEmpty()) {
                // will write subtitle
                String text = textToWrite.toString();
                // strip tags from textToWrite
                StringBuilder strippedText = new StringBuilder(); // to be read for an actual line

                List<String> lines = new ArrayList<>();
                // Tags are removed as characters arrive. For example, "<i>Hi</i>" yields "Hi":
                // "<i>" is dropped once its three characters are buffered, and a closing tag drops
                // four characters when '>' arrives. A voice or class tag's speaker or class names
                // are skipped up to its '>'.
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c != '\n') { // ignore newline, will be handled later
                        strippedText.append(c);
                    }
                    String lastThree = strippedText.substring(Math.max(0, strippedText.length() - 3), strippedText.length());
                    if (lastThree.equals("<b>") || lastThree.equals("<u>") || lastThree.equals("<i>") || lastThree.equals("<v ") || lastThree.equals("<c.") || lastThree.equals("<c ")) {
                        strippedText = new StringBuilder(strippedText.substring(0, strippedText.length() - 3));
                        if (c != '>' && text.indexOf('>', i) >= 0) {
                            i = text.indexOf('>', i);
                        }
                    } else if (c == '>') { // should only hit when closing tag
                        int len = lastThree.charAt(0) == '/' ? 4 : 1; // if closing tag, len would be 4
                        strippedText = new StringBuilder(strippedText.substring(0, strippedText.length() - len));
                    } else if (c != '\n' && i < text.length() - 1) { // not at a line end or the last char
                        continue;
                    }
                    // At the last character an empty buffer adds no line, while a newline always
                    // ends a line, even an empty one.
                    if (c != '\n' && strippedText.length() == 0) {
                        continue; // nothing left to add for this line
                    }
                    if (c == '\n' || i == text.length() - 1) {
                        lines.add(strippedText.toString());
                        strippedText = new StringBuilder();
                        continue; // next char
                    }
                }
                stagedCue.setLines(lines);
                parsedSubtitles.addCue(stagedCue);
                stagedCue = null;
                textToWrite = new StringBuilder();
                // The next non-blank line starts a new cue.
                lastLineType = LINE_TYPE_COMMENT;
                continue; // next iteration
            }
            // Text outside a cue, for example a first line other than WEBVTT, ends parsing here.
            if (lastLineType != LINE_TYPE_TIMECODE && lastLineType != LINE_TYPE_TEXT) {
                throw new Exception("Unexpected line: " + line);
            }
            // A cue's text lines are joined with \n here and split back into lines when the cue
            // closes.
            if (textToWrite.length() > 0) {
                textToWrite.append("\n");
            }
            textToWrite.append(line);
            lastLineType = LINE_TYPE_TEXT;
        }

        return parsedSubtitles;
    }

    /**
     * Takes hh:mm:ss.mmm (12 characters) or mm:ss.mmm; the separators are not checked.
     * "01:02:03.450" gives 3600000 + 120000 + 3000 + 450 = 3723450 ms.
     */
    public static long parseTimecode(String timeStr) throws Exception {
        try {
            if (timeStr.length() == 12) {
                long hours = Long.parseLong(timeStr.substring(0, 2));
                long minutes = Long.parseLong(timeStr.substring(3, 5));
                long seconds = Long.parseLong(timeStr.substring(6, 8));
                long millis = Long.parseLong(timeStr.substring(9, 12));
                return hours * 3_600_000L + minutes * 60_000L + seconds * 1_000L + millis;
            }
            // Any other length is read as mm:ss.mmm, so "02:03.450" gives 123450 ms. Input shorter
            // than 9 characters throws StringIndexOutOfBoundsException, which is not caught here.
            long minutes = Long.parseLong(timeStr.substring(0, 2));
            long seconds = Long.parseLong(timeStr.substring(3, 5));
            long millis = Long.parseLong(timeStr.substring(6, 9));
            return minutes * 60_000L + seconds * 1_000L + millis;
        } catch (NumberFormatException e) {
            // Non-digit fields are turned into a plain Exception that includes the text.
            throw new Exception("Unable to parse time code: " + timeStr);
        }
    }

    /**
     * Removes one leading U+FEFF if present.
     */
    public String stripBom(String line) {
        if (line.startsWith(BYTE_ORDER_MARKS[0])) {
            line = line.substring(1);
        }
        return line;
    }
}

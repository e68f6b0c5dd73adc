// Stand-in for ML Kit's recognized text: blocks of lines.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public Text(List<List<String>> blocks) {
        for (List<String> lines : blocks) this.blocks.add(new TextBlock(lines));
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        TextBlock(List<String> lines) {
            for (String line : lines) this.lines.add(new Line(line));
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        /**
         * Only the text is kept here; ML Kit's Line also gives boxes, corner points and elements.
         */
        public String getText() {
            return text;
        }
    }
}

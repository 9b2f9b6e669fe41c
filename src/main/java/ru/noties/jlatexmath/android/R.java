package ru.noties.jlatexmath.android;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int jlmv_alignHorizontal = 0x7f0401a5;
        public static final int jlmv_alignVertical = 0x7f0401a6;
        public static final int jlmv_background = 0x7f0401a7;
        public static final int jlmv_latex = 0x7f0401a8;
        public static final int jlmv_textColor = 0x7f0401a9;
        public static final int jlmv_textSize = 0x7f0401aa;
    }

    public static final class id {
        private id() {
        }

        public static final int center = 0x7f09006b;
        public static final int end = 0x7f0900a1;
        public static final int start = 0x7f09014f;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int JLatexMathView_jlmv_latex = 3;
        public static final int JLatexMathView_jlmv_textSize = 5;


        public static final int[] JLatexMathView = {
                0x7f0401a5, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8,
                0x7f0401a9, 0x7f0401aa
        };
        public static final int JLatexMathView_jlmv_alignHorizontal = 0;
        public static final int JLatexMathView_jlmv_alignVertical = 1;
        public static final int JLatexMathView_jlmv_background = 2;
        public static final int JLatexMathView_jlmv_textColor = 4;
    }
}

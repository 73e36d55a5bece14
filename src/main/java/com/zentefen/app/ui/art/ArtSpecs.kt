/*
 * Holds fixed line-art illustrations as data. Each ArtSpecData pairs a viewBox size with SVG-style
 * path strings and positioned labels, and every coordinate in its paths and texts is read against
 * that spec's own vbW and vbH, so changing a viewBox means rescaling its contents. Strokes left at
 * the ArtPath defaults get width 1.5, no dash and full alpha, and labels left at the ArtText
 * defaults get size 10. Several specs reuse one layout but nothing links them, so an edit to one
 * copy does not reach the others.
 */
package com.zentefen.app.ui.art

/**
 * Line-art illustrations, each given as its full viewBox with strokes and
 * labels. All coordinates are VIEWBOX px.
 */
object ArtSpecs {

    /**
     * Each circle path moves to a centre, steps left by the radius, then draws two half-arcs
     * across and back. Here the radius is 5 around (142,72) and (219,116), which are both vertices
     * of the first stroke, so moving a vertex means moving its circle too.
     */
    val captureArt = ArtSpecData(
        vbW = 320f, vbH = 170f,
        paths = listOf(
            ArtPath(
                "M53 122 142 72l77 44 52-30M142 72v-38m77 82v36M83 139v-32l39-22m97 31-34 20v25"
            ),
            ArtPath(
                "M52 122v12l31 18 39-23v-44M122 85l24 14m73 17v13l-34 20v12l22 13 35-21"
            ),
            ArtPath("M142 72 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0"),
            ArtPath("M219 116 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0"),
            ArtPath("m48 118 9 8m80-58 10 8m67 36 10 8"),
        ),
        texts = listOf(
            ArtText(67f, 101f, "Ø25", size = 8f),
            ArtText(156f, 91f, "1.8m", size = 8f),
            ArtText(226f, 103f, "90°", size = 8f),
        ),
    )

    /**
     * blurSketch repeats these two curves 10 units higher (218 becomes 208) in a 260-high viewBox,
     * at width 3 and without dashes, so shape edits made here must also be copied there.
     */
    val processSketch = ArtSpecData(
        vbW = 320f, vbH = 280f,
        paths = listOf(
            ArtPath(
                "M23 218c24-38 50-37 76-59 22-19 24-68 60-88 37-20 45 62 77 34 23-20 24-66 59-71M36 230c42-14 67 17 93-14 33-39 27-64 68-78 33-11 52 25 87 2",
                width = 1.6f,
                dash = listOf(3f, 5f),
            ),
        ),
    )

    /**
     * The tick path uses relative moves: m21 211 10 10 draws from (21,211) to (31,221), centred on
     * the start (26,216) of the first stroke. The next m67-54 starts from (31,221), giving a line
     * from (98,167) to (108,177) around (103,172).
     */
    val processZentefen = ArtSpecData(
        vbW = 320f, vbH = 280f,
        paths = listOf(
            ArtPath("M26 216 103 172l63 36 112-65M103 172V86l56-32 72 41M166 208v35l43 25M231 95v73l47 27M159 54v57l47 27",
                width = 2f),
            ArtPath("m21 211 10 10m67-54 10 10m118-87 10 10m-75 103 10 10", width = 2f),
        ),
    )

    /**
     * Marker circles and labels are placed against the first stroke's vertices, such as (130,309),
     * (200,349) and (261,193), so moving a vertex means moving its circle and label too.
     */
    val editorAfter = ArtSpecData(
        vbW = 350f, vbH = 520f,
        paths = listOf(
            ArtPath("M38 362 130 309l70 40 106-61M130 309V185l59-34 72 42M200 349v50l48 27M261 193v94l45 26M189 151v68l47 27",
                width = 2f),
            ArtPath("m33 357 10 10m82-63 10 10m121-126 10 10m-71 146 10 10", width = 2f),
            ArtPath("M130 309 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0", width = 2f),
            ArtPath("M200 349 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0", width = 2f),
            ArtPath("M261 193 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0", width = 2f),
        ),
        texts = listOf(
            ArtText(64f, 325f, "P-01 · Ø25"),
            ArtText(211f, 332f, "1.85m"),
            ArtText(270f, 238f, "ELB-90"),
            ArtText(144f, 240f, "+2.40"),
        ),
    )

    /**
     * Shares the 350 by 520 viewBox with editorAfter, so these dashed freehand curves and faded
     * labels sit near the same points as its straight runs, for example 126 311 beside 130 309.
     */
    val editorBefore = ArtSpecData(
        vbW = 350f, vbH = 520f,
        paths = listOf(
            ArtPath("M34 366c35-16 62-36 94-53 25-13 42 30 71 38 33 8 64-47 108-60M126 311c8-37-11-90 6-126 14-29 40-38 60-32 38 11 45 35 67 43M198 351c6 25 17 46 48 75M257 194c13 31 2 62 51 91",
                width = 2f, dash = listOf(5f, 4f)),
            ArtPath("M46 356c-5 14 4 20 17 14m51-51c7 11 14 14 25 4m111-134c6 14 13 18 24 8",
                width = 2f, dash = listOf(5f, 4f)),
        ),
        texts = listOf(
            ArtText(64f, 330f, "25?", alpha = 0.65f),
            ArtText(217f, 335f, "185", alpha = 0.65f),
            ArtText(270f, 243f, "90", alpha = 0.65f),
        ),
    )

    /**
     * Marker circles sit on the vertices (122,269) and (192,309) of the first stroke, with labels
     * at size 9 and the smaller, faded one at 7.
     */
    val exportArt = ArtSpecData(
        vbW = 350f, vbH = 440f,
        paths = listOf(
            ArtPath("M35 319 122 269l70 40 113-65M122 269V144l59-34 73 42M192 309v51l48 27M254 152v94l51 29M181 110v70l49 28"),
            ArtPath("M122 269 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0"),
            ArtPath("M192 309 m-5 0 a5 5 0 1 0 10 0 a5 5 0 1 0 -10 0"),
        ),
        texts = listOf(
            ArtText(196f, 138f, "Ø25", size = 9f),
            ArtText(130f, 262f, "1.8 m", size = 9f),
            ArtText(264f, 246f, "90°", size = 9f),
            ArtText(198f, 378f, "EL-01", size = 9f),
            ArtText(44f, 336f, "A", size = 9f),
            ArtText(186f, 104f, "ISO 5457", size = 7f, alpha = 0.7f),
        ),
    )

    // ── Thumbnails & small visuals ──

    val thumb1 = ArtSpecData(
        vbW = 70f, vbH = 48f,
        paths = listOf(ArtPath("M5 37 31 22l20 12 14-8M31 22V8m20 26v10")),
    )

    /**
     * After a lowercase m, further pairs are relative lines, so (6,30) goes to (24,40) and then to
     * (62,18). Later, m0 0 restarts a subpath at the current point (43,10) before drawing on to
     * (62,20).
     */
    val thumb2 = ArtSpecData(
        vbW = 70f, vbH = 48f,
        paths = listOf(ArtPath("m6 30 18 10 38-22M24 40V21l19-11m0 0 19 10v14")),
    )

    val visual1 = ArtSpecData(
        vbW = 140f, vbH = 100f,
        paths = listOf(ArtPath("M8 77 54 50l36 21 44-25M54 50V20m36 51v22")),
    )

    val visual2 = ArtSpecData(
        vbW = 140f, vbH = 100f,
        paths = listOf(ArtPath("m9 62 37 22 82-48M46 84V44l39-22m0 0 42 23v30")),
    )

    val visual3 = ArtSpecData(
        vbW = 140f, vbH = 100f,
        paths = listOf(ArtPath("m7 74 30 17 44-26 48 28M37 91V39L74 17l35 21v44")),
    )

    /**
     * The third subpath, M26 66v-23l27-16, adds a left-hand branch that rises to (26,43) and then
     * ends at (53,27).
     */
    val visual4 = ArtSpecData(
        vbW = 140f, vbH = 100f,
        paths = listOf(ArtPath("M11 75 59 47l34 20 39-22M59 47V17m34 50v23M26 66v-23l27-16")),
    )

    // ── Empty state ──

    val emptyArt = ArtSpecData(
        vbW = 280f, vbH = 240f,
        paths = listOf(
            ArtPath(
                "M20 181 103 133l69 40 87-50M103 133V53l55-32 73 42M172 173v40l39 23M231 63v60",
                dash = listOf(5f, 6f),
            ),
            ArtPath("M89 133h28M103 119v28", width = 2f),
        ),
    )

    /** A circle path in the same viewBox as [emptyArt]. */
    val emptyArtCircle = "M103 133 m-9 0 a9 9 0 1 0 18 0 a9 9 0 1 0 -18 0"

    /** Thicker, undashed variant of the process sketch curves. */
    val blurSketch = ArtSpecData(
        vbW = 320f, vbH = 260f,
        paths = listOf(
            ArtPath(
                "M23 208c24-38 50-37 76-59 22-19 24-68 60-88 37-20 45 62 77 34 23-20 24-66 59-71M36 220c42-14 67 17 93-14 33-39 27-64 68-78 33-11 52 25 87 2",
                width = 3f,
            ),
        ),
    )
}

/*
 * Fills three static lookup tables, once at class initialization, keyed by dotted symbol
 * identifiers such as "eess.npu" or "guymin.downlight0". commands maps each identifier to an
 * ordered array of short text tokens. labels maps many identifiers to a readable name, and notes
 * holds entries for the guymin fluorescent families. No logic runs beyond the puts in the static
 * block; readers elsewhere interpret the token arrays. For an identifier to line up across the
 * maps, the exact same key string must be used in each put.
 */
package com.ml.planik.furniture;

import java.util.HashMap;
import java.util.Map;

/**
 * Final and without instance members, so all state lives in the three static maps. Those maps are
 * filled only by the static block below. A key that the block never puts yields null from
 * HashMap.get in each map.
 */
public final class SymbolLibrary {
    /**
     * Maps a symbol key to a short readable name. Not every commands key has one: the electrical.*
     * entries without a country part, electrical_gb.water_heater, all general.* entries and
     * several ohs.* entries are put into commands only, so labels.get returns null for them. Many
     * distinct keys share one text; every guymin surface and recessed fitting maps to "Fluro", so
     * a label cannot be turned back into its key.
     */
    public static final Map<String, String> labels = new HashMap<>();
    /**
     * Receives entries only for the guymin surface and recessed fluorescent keys, each put just
     * before the matching commands entry. Every other key is absent, so notes.get returns null for
     * it.
     */
    public static final Map<String, String> notes = new HashMap<>();
    /**
     * The main table. Each value is an ordered token array. Tokens that start with '#' and hold
     * '=' (#size, #min, #max, #top, #bottom, #ratio) sit at the front of most arrays, and drawing
     * tokens follow. The arrays are stored by reference, so writing into an array fetched from
     * this map changes what every later lookup of that key returns.
     */
    public static final Map<String, String[]> commands = new HashMap<>();

    static {
        // Runs once when the class is initialized. A put replaces any earlier value for the same
        // key, so a key listed twice would keep only its later array. Labels are put next to their
        // commands entry only for reading order; HashMap keeps no insertion order, so code that
        // walks these maps sees entries in an order unrelated to this listing.
        labels.put("bc2e.circle", "Circle");
        // #ratio=1 sits beside equal pairs in #size, #min and #max (80,80; 10,10; 1000,1000). The
        // two V tokens share x 0.5 and differ in y by 0.5. Both CI2:1:2 tokens name those two
        // digits: the first carries the :f0 suffix and the second is bare. This pairing, the same
        // shape once with :f0 and once without, recurs through most entries. #hatch appears only
        // in the two bc2e entries.
        commands.put("bc2e.circle", new String[]{"#ratio=1", "#size=80,80", "#min=10,10", "#max=1000,1000", "#hatch", "#top=250", "#bottom=240", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2"});
        labels.put("bc2e.rectangle", "Rectangle");
        // The #size width of 10 equals the #min width, and there is no #ratio, so the two size
        // numbers are independent. The R token lists the corner names tl, tr, br, bl, first with
        // :f0 and then bare, and a single CLOSE follows the bare copy.
        commands.put("bc2e.rectangle", new String[]{"#size=10,80", "#min=10,10", "#max=1500,1000", "#hatch", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE"});
        labels.put("eess.airlocks", "Air locks");
        // COL:0063ff gives six hex digits before any shape. The V tokens use a six-number form
        // whose third and sixth numbers (0.33 with 0 and 1, then 0.67 with 0 and 1) match the
        // two-number pairs ohs.airlock uses at 0.34 and 0.66. Each V1/V2 pair is followed by M1
        // then L2, naming one digit and then the other. The width over height is 120/68 ≈ 1.765
        // for #size and 2000/1136 ≈ 1.761 for #max.
        commands.put("eess.airlocks", new String[]{"#size=120,68", "#min=20,11", "#max=2000,1136", "#top=299", "#bottom=289", "COL:0063ff", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0,0,0.33,0,0,0", "V2:0,0,0.33,0,0,1", "M1", "L2", "V1:0,0,0.67,0,0,0", "V2:0,0,0.67,0,0,1", "M1", "L2"});
        labels.put("eess.npu", "NPU");
        // #size, #min and #max hold one number each, beside #ratio=1.6, as in the other
        // single-number entries. The outline's R token mixes digits set just before (2 and 1) with
        // the corner names bl and tl. The later path starts with M1:f and rebinds V2 before each
        // L2, so every L2 reaches a new point. In the six-number form those points run through
        // third and sixth values 0.52/0.46, 0.52/0.30, 0.26/0.5, 0.52/0.70, 0.52/0.54 and 1/0.54.
        commands.put("eess.npu", new String[]{"#ratio=1.6", "#size=120", "#min=20", "#max=2000", "#top=299", "#bottom=289", "V1:0,0,0.67,0,0,0", "V2:0,0,0.67,0,0,1", "Rbl:2:1:tl:f0", "Rbl:2:1:tl", "CLOSE", "V1:0,0,1,0,0,0.46", "M1:f", "V2:0,0,0.52,0,0,0.46", "L2", "V2:0,0,0.52,0,0,0.30", "L2", "V2:0,0,0.26,0,0,0.5", "L2", "V2:0,0,0.52,0,0,0.70", "L2", "V2:0,0,0.52,0,0,0.54", "L2", "V2:0,0,1,0,0,0.54", "L2", "CLOSE"});
        labels.put("eess.dcu", "DCU");
        // eess.dcu, eess.skip and eess.arc are token-for-token equal except for the word in T0. T0
        // carries its text and then three numbers, 0.4, 0.5 and 0.5; the last two match the
        // 0.5,0.5 center used by the circle entries.
        commands.put("eess.dcu", new String[]{"#ratio=2.5", "#size=120", "#min=20", "#max=2000", "#top=299", "#bottom=289", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "T0:DCU:0.4:0.5:0.5"});
        labels.put("eess.skip", "SKIP");
        // Same tokens as eess.dcu apart from the T0 text, so a change to the shared outline has to
        // be made in all three entries.
        commands.put("eess.skip", new String[]{"#ratio=2.5", "#size=120", "#min=20", "#max=2000", "#top=299", "#bottom=289", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "T0:SKIP:0.4:0.5:0.5"});
        labels.put("eess.arc", "ARC");
        // Same tokens as eess.dcu and eess.skip apart from the T0 text.
        commands.put("eess.arc", new String[]{"#ratio=2.5", "#size=120", "#min=20", "#max=2000", "#top=299", "#bottom=289", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "T0:ARC:0.4:0.5:0.5"});
        labels.put("eess.viewingPanel", "Viewing panel");
        // The outline is four C1:2:3 groups. Each group rebinds V1, V2 and V3 and starts where the
        // previous one ended: in third/sixth terms, 0.75/0 to 1/0.2 to 1/0.5, then 1/0.8 to 0.75/1
        // to 0.5/1, and so on round the box. The whole run appears twice, under M1:f1 and then
        // under a bare M1, and CLOSE comes only after the first run. The closing CI2 tokens share
        // center 0.5,0.5 and reach 0.72 and 0.62, so their radii are 0.22 and 0.12.
        commands.put("eess.viewingPanel", new String[]{"#ratio=2.1", "#size=75", "#min=10", "#max=2000", "#top=299", "#bottom=289", "V1:0,0,0.5,0,0,0", "M1:f1", "V1:0,0,0.75,0,0,0", "V2:0,0,1,0,0,0.2", "V3:0,0,1,0,0,0.5", "C1:2:3", "V1:0,0,1,0,0,0.8", "V2:0,0,0.75,0,0,1", "V3:0,0,0.5,0,0,1", "C1:2:3", "V1:0,0,0.25,0,0,1", "V2:0,0,0,0,0,0.8", "V3:0,0,0,0,0,0.5", "C1:2:3", "V1:0,0,0,0,0,0.2", "V2:0,0,0.25,0,0,0", "V3:0,0,0.5,0,0,0", "C1:2:3", "CLOSE", "V1:0,0,0.5,0,0,0", "M1", "V1:0,0,0.75,0,0,0", "V2:0,0,1,0,0,0.2", "V3:0,0,1,0,0,0.5", "C1:2:3", "V1:0,0,1,0,0,0.8", "V2:0,0,0.75,0,0,1", "V3:0,0,0.5,0,0,1", "C1:2:3", "V1:0,0,0.25,0,0,1", "V2:0,0,0,0,0,0.8", "V3:0,0,0,0,0,0.5", "C1:2:3", "V1:0,0,0,0,0,0.2", "V2:0,0,0.25,0,0,0", "V3:0,0,0.5,0,0,0", "C1:2:3", "V1:0,0,0.5,0,0,0.5", "V2:0,0,0.72,0,0,0.5", "V3:0,0,0.62,0,0,0.5", "CI2:1:2", "CI2:1:3:f"});
        labels.put("eess.sampleLocations", "Sample Locations");
        // Mtl:f opens at a corner name. Eleven L tokens follow, a mix of L1 after each V1 rebind
        // and the corner lines Ltr, Lbr and Lbl, ended by CLOSE. Unlike most entries, the path is
        // not repeated without the suffix.
        commands.put("eess.sampleLocations", new String[]{"#ratio=0.75", "#size=25", "#min=5", "#max=2000", "#top=299", "#bottom=289", "Mtl:f", "V1:0,0,0.2,0,0,0", "L1", "V1:0,0,0.5,0,0,0.4", "L1", "V1:0,0,0.8,0,0,0", "L1", "Ltr", "V1:0,0,0.6,0,0,0.5", "L1", "Lbr", "V1:0,0,0.8,0,0,1", "L1", "V1:0,0,0.5,0,0,0.6", "L1", "V1:0,0,0.2,0,0,1", "L1", "Lbl", "V1:0,0,0.4,0,0,0.5", "L1", "CLOSE"});
        labels.put("eess.asbestos", "Asbestos");
        // The R token's suffix names a file, fred-pattern.png, where other entries have a digit.
        // There is no bare second rectangle and no CLOSE after it.
        commands.put("eess.asbestos", new String[]{"#size=120,100", "#min=10,10", "#max=1000,1000", "#top=299", "#bottom=289", "Rbl:br:tr:tl:fred-pattern.png"});
        labels.put("eess.sym", "DCON unit");
        // The verticals at 0.34 and 0.66 cut the width into three bands, and T0, T1 and T2 sit at
        // their middles: (0+0.34)/2 = 0.17, (0.34+0.66)/2 = 0.5 and (0.66+1)/2 = 0.83. The T digit
        // rises by one per text token here, whereas entries with a single text use only T0. The
        // two small C1:2:3 groups repeat at x offsets 0.34 and 0.66.
        commands.put("eess.sym", new String[]{"#ratio=2.2", "#size=120", "#min=20", "#max=2000", "#top=292", "#bottom=289", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0.34,0", "V2:0.34,1", "M1", "L2", "V1:0.66,0", "V2:0.66,1", "M1", "L2", "T0:CLEAN:0.07:0.17:0.25", "T1:SHOWER:0.07:0.5:0.25", "T2:DIRTY:0.07:0.83:0.25", "V1:0.34,0.61", "V2:0.28,0.45", "M1", "L2", "V1:0.29,0.38", "V2:0.32,0.37", "V3:0.34,0.39", "C1:2:3", "V1:0.66,0.61", "V2:0.6,0.45", "M1", "L2", "V1:0.61,0.38", "V2:0.64,0.37", "V3:0.66,0.39", "C1:2:3"});
        // No labels entry. The first token is a '#' word with no '=', placed ahead of #ratio.
        // off=0.88 and off2=0.12 are name=value tokens. V2:off,0.5 uses off by name, so the
        // assignment has to stay ahead of that use. The cross lines reuse V1 alone: M1, rebind V1,
        // L1.
        commands.put("electrical.ceilingLight", new String[]{"#Ceilingmountedlightfixture", "#ratio=1", "#size=20,20", "#min=10,10", "#max=100,100", "#top=250", "#bottom=240", "off=0.88", "off2=0.12", "V1:0.5,0.5", "V2:off,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:1,0.5", "M1", "V1:0,0.5", "L1", "V1:0.5,0", "M1", "V1:0.5,1", "L1"});
        // Every size pair keeps #ratio: 28.4/20 = 14.2/10 = 142/100 = 1.42. #ratio comes after the
        // size tokens here, so the order of '#' tokens varies between entries. The circle runs
        // from 0.65 to 1 on the 0.5 line, a radius of 0.35. M2 then L1 joins that edge point back
        // to 0,0.5.
        commands.put("electrical.singleReceptacle", new String[]{"#SinglePlexReceptacle", "#size=28.4,20", "#min=14.2,10", "#max=142,100", "#ratio=1.42", "#top=35", "#bottom=25", "#symVert", "V1:0.65,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.5", "M2", "L1"});
        // Extends the single receptacle with two lines at y 0.35 and 0.65, each from x 0 to 0.984.
        // The two heights are 0.5 ± 0.15, so they stay symmetric about the center line.
        commands.put("electrical.240vReceptacle", new String[]{"#240VReceptacle", "#size=28.4,20", "#min=14.2,10", "#max=142,100", "#ratio=1.42", "#top=35", "#bottom=25", "#symVert", "V1:0.65,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.5", "M2", "L1", "V1:0,0.35", "V2:0.984,0.35", "M1", "L2", "V1:0,0.65", "V2:0.984,0.65", "M1", "L2"});
        // Keeps the circle and the two 0.35/0.65 lines of the 240V entry but drops the M2/L1
        // center line.
        commands.put("electrical.doubleReceptacle", new String[]{"#DoubleReceptacle", "#size=28.4,20", "#min=14.2,10", "#max=142,100", "#ratio=1.42", "#top=35", "#bottom=25", "#symVert", "V1:0.65,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.35", "V2:0.984,0.35", "M1", "L2", "V1:0,0.65", "V2:0.984,0.65", "M1", "L2"});
        // Adds verticals at x 0.542 and 0.753 from y 0.025 to 0.975. electrical.fourPlexReceptacle
        // further down draws close values (0.544/0.755, 0.026/0.974) with M1/L1 instead of M1/L2
        // and without #symVert. The two keys are separate arrays, so editing one leaves the other
        // unchanged.
        commands.put("electrical.4plexReceptacle", new String[]{"#4-PlexReceptacle", "#size=28.4,20", "#min=14.2,10", "#max=142,100", "#ratio=1.42", "#top=35", "#bottom=25", "#symVert", "V1:0.65,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.35", "V2:0.984,0.35", "M1", "L2", "V1:0,0.65", "V2:0.984,0.65", "M1", "L2", "V1:0.542,0.025", "V2:0.542,0.975", "M1", "L2", "V1:0.753,0.025", "V2:0.753,0.975", "M1", "L2"});
        // Mtl Lbl draws one line first. Then V1:0,0.5 with M1:f0, Ltr, Lbr and CLOSE forms a path
        // through the left midpoint and two corners. The same M1 Ltr Lbr CLOSE run is repeated
        // bare.
        commands.put("electrical.telephone", new String[]{"#Telephoneoutlet", "#ratio=1", "#size=20,20", "#min=10,10", "#max=100,100", "#top=35", "#bottom=25", "#symVert", "Mtl", "Lbl", "V1:0,0.5", "M1:f0", "Ltr", "Lbr", "CLOSE", "M1", "Ltr", "Lbr", "CLOSE"});
        // A wide shape: #size=100,10 and #max=250,250 with no #ratio. The circle centered at
        // 0.5,0.5 reaches 0.5,0.8, a radius of 0.3 in the fraction units.
        commands.put("electrical.fluorescentLight", new String[]{"#Fluorescentlight", "#size=100,10", "#min=20,5", "#max=250,250", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "V1:0.5,0.5", "V2:0.5,0.8", "CI2:1:2"});
        // xa, ya, xb and yb are set once and then used in V1 tokens. M1 at 0.37,0.25, L1 to
        // 0.37,0.75 and L1 to 0.7,0.75 give two joined segments. The names have to be assigned
        // before the V tokens that spell them.
        commands.put("electrical.lighting", new String[]{"#ratio=1", "#size=20,20", "#min=10,10", "#max=100,100", "#top=250", "#bottom=240", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2", "xa=0.37", "ya=0.25", "xb=0.7", "yb=0.75", "V1:xa,ya", "M1", "V1:xa,yb", "L1", "V1:xb,yb", "L1"});
        // Three CI2 tokens share center 0.5,0.5 while V2 is rebound to y 1, 0.85 and 0.7, giving
        // radii 0.5, 0.35 and 0.2. Only the innermost carries the :f suffix, here without a digit.
        // #bottom is 245 rather than the 240 of its neighbours.
        commands.put("electrical.smokeDetector", new String[]{"#ratio=1", "#size=20,20", "#min=10,10", "#max=100,100", "#top=250", "#bottom=245", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2", "V2:0.5,0.85", "CI2:1:2", "V2:0.5,0.7", "CI2:1:2:f"});
        // 30/20 = 1.5 matches #ratio. R1:tr:br:2 mixes a digit with corner names, boxing the right
        // part from x 0.33. The stub line runs from x 0 to 0.33 at y 0.5. The small circle from
        // 0.66 to 0.7 on y 0.5 has radius 0.04.
        commands.put("electrical.pushButton", new String[]{"#ratio=1.5", "#size=30,20", "#min=15,10", "#max=150,100", "#top=105", "#bottom=95", "#symVert", "V1:0.33,0", "V2:0.33,1", "R1:tr:br:2:f0", "R1:tr:br:2", "CLOSE", "V1:0,0.5", "V2:0.33,0.5", "M1", "L2", "V1:0.66,0.5", "V2:0.66,0.7", "CI2:1:2:f"});
        // After M1, five SM1 tokens each follow a V1 rebind, and SMC ends the run. A separate
        // M1/L1 pair then draws the vertical at x 0.5 from y 0 to 1.
        commands.put("electrical.switch", new String[]{"#ratio=0.5", "#size=10,20", "#min=5,10", "#max=50,100", "#top=105", "#bottom=95", "V1:1,0.20", "M1", "V1:0.5,0.1", "SM1", "V1:0.05,0.25", "SM1", "V1:1,0.48", "SM1", "V1:0.57,0.7", "SM1", "V1:0,0.57", "SM1", "SMC", "V1:0.5,0", "M1", "V1:0.5,1", "L1"});
        // Coordinates are those of electrical.switch with x multiplied by 0.61: 0.5×0.61 = 0.305,
        // 0.05×0.61 = 0.0305, 0.57×0.61 = 0.3477 and 1×0.61 = 0.61, while y stays the same.
        // 0.5/0.825 ≈ 0.606, the ratio of the two #ratio values. The width beyond 0.61 holds the
        // T0 text "3", whose token ends with a six-hex-digit field.
        commands.put("electrical.3waySwitch", new String[]{"#ratio=0.825", "#size=16.5", "#min=5", "#max=50", "#top=105", "#bottom=95", "V1:0.61,0.20", "M1", "V1:0.305,0.1", "SM1", "V1:0.0305,0.25", "SM1", "V1:0.61,0.48", "SM1", "V1:0.3477,0.7", "SM1", "V1:0,0.57", "SM1", "SMC", "V1:0.305,0", "M1", "V1:0.305,1", "L1", "T0:3:0.5:0.85:0.8:000000"});
        // The same circle and 0.35/0.65 lines as electrical.4plexReceptacle. Its two verticals at
        // 0.544 and 0.755 are each drawn with M1, a V1 rebind and L1, and there is no #symVert.
        commands.put("electrical.fourPlexReceptacle", new String[]{"#FourPlexReceptacle", "#size=28.4,20", "#min=14.2,10", "#max=142,100", "#ratio=1.42", "#top=35", "#bottom=25", "V1:0.65,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.35", "V2:0.984,0.35", "M1", "L2", "V1:0,0.65", "V2:0.984,0.65", "M1", "L2", "V1:0.544,0.026", "M1", "V1:0.544,0.974", "L1", "V1:0.755,0.026", "M1", "V1:0.755,0.974", "L1"});
        // The '#WIP' word comes before the only '#' settings, #ratio, #top and #bottom. The two
        // half shapes each open with M1:f, use an A token with corner tr or bl toward V2, and L3
        // to the 0.5,0.5 center, then CLOSE. CI2:3:2 then names the center and V2.
        commands.put("electrical.wip", new String[]{"#WIP", "#ratio=1", "#top=250", "#bottom=240", "V1:0.5,0", "V2:1,0.5", "V3:0.5,0.5", "M1:f", "Atr:2", "L3", "CLOSE", "V1:0.5,1", "V2:0,0.5", "M1:f", "Abl:2", "L3", "CLOSE", "CI2:3:2", "M2", "V3:1,0.5", "L3", "V1:0.5,0", "V2:0.5,1", "M1", "L2"});
        labels.put("electrical_gb.1wayswitch", "1 way switch");
        // The circle is centered at 0.16,0.8 and reaches 0.16,1, a radius of 0.2. The line from
        // 0.268,0.651 to 0.78,0.02 is extended by L3 to 1,0.3, and it continues from V2 because L2
        // left off there.
        commands.put("electrical_gb.1wayswitch", new String[]{"#ratio=1.24", "#size=20", "#min=10", "#max=400", "#top=105", "#bottom=95", "V1:0.16,0.8", "V2:0.16,1", "CI2:1:2:f0", "CI2:1:2", "V1:0.268,0.651", "V2:0.78,0.02", "M1", "L2", "V3:1,0.3", "L3"});
        labels.put("electrical_gb.pullcordwitch", "Pull cord switch");
        // Repeats the 1 way switch tokens, then adds a pull mark. M2 starts at 0.78,0.02 and L1
        // goes down to 0.78,0.74. V2 is then rebound to 0.66,0.58 for a second M2, with L1 and L3
        // drawing the two short strokes. The second M2 uses the rebound V2, not the earlier
        // 0.78,0.02.
        commands.put("electrical_gb.pullcordwitch", new String[]{"#ratio=1.24", "#size=20", "#min=10", "#max=400", "#top=105", "#bottom=95", "V1:0.16,0.8", "V2:0.16,1", "CI2:1:2:f0", "CI2:1:2", "V1:0.268,0.651", "V2:0.78,0.02", "M1", "L2", "V3:1,0.3", "L3", "M2", "V1:0.78,0.74", "L1", "V2:0.66,0.58", "V3:0.91,0.58", "M2", "L1", "L3"});
        labels.put("electrical_gb.2wayswitch", "2 way switch");
        // The two arms are point-symmetric about 0.5,0.5, and each mirrored pair sums to 1 in both
        // coordinates: 0.57,0.43 with 0.43,0.57; 0.85,0.15 with 0.15,0.85; 1,0.30 with 0,0.70. The
        // circle from 0.5 to 0.59 has radius 0.09.
        commands.put("electrical_gb.2wayswitch", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=400", "#top=105", "#bottom=95", "V1:0.5,0.5", "V2:0.59,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0.57,0.43", "V2:0.85,0.15", "V3:1,0.30", "M1", "L2", "L3", "V1:0.43,0.57", "V2:0.15,0.85", "V3:0,0.70", "M1", "L2", "L3"});
        labels.put("electrical_gb.intermediateswitch", "Intermediate switch");
        // Keeps the two arms of the 2 way switch and adds a second mirrored pair: 0.57,0.57 with
        // 0.43,0.43, 0.85,0.85 with 0.15,0.15, and 0.7,1 with 0.3,0. Each pair again sums to 1 in
        // both coordinates.
        commands.put("electrical_gb.intermediateswitch", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=400", "#top=105", "#bottom=95", "V1:0.5,0.5", "V2:0.59,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0.57,0.43", "V2:0.85,0.15", "V3:1,0.30", "M1", "L2", "L3", "V1:0.43,0.57", "V2:0.15,0.85", "V3:0,0.70", "M1", "L2", "L3", "V1:0.57,0.57", "V2:0.85,0.85", "V3:0.7,1", "M1", "L2", "L3", "V1:0.43,0.43", "V2:0.15,0.15", "V3:0.3,0", "M1", "L2", "L3"});
        labels.put("electrical_gb.smokedetector", "Smoke detector");
        // The circle spans the full box (radius 0.5) with suffix :f1 rather than :f0. The two half
        // shapes reuse the M1:f, A token, L3, CLOSE pattern of electrical.wip, with corners tr and
        // bl around the 0.5,0.5 center.
        commands.put("electrical_gb.smokedetector", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=200", "#top=250", "#bottom=245", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f1", "CI2:1:2", "V1:1,0.5", "V2:0.5,0", "V3:0.5,0.5", "M1:f", "Atr:2", "L3", "CLOSE", "V1:0,0.5", "V2:0.5,1", "M1:f", "Abl:2", "L3", "CLOSE"});
        labels.put("electrical_gb.walllight", "Wall light");
        // The circle is centered at 0.74,0.5 and reaches 0.48,0.5, a radius of 0.26. The X strokes
        // span x 0.556 to 0.924 and y 0.16 to 0.84, and their midpoints (0.556+0.924)/2 = 0.74 and
        // (0.16+0.84)/2 = 0.5 put the cross on the circle center.
        commands.put("electrical_gb.walllight", new String[]{"#ratio=1.85", "#size=37", "#min=10", "#max=400", "#top=200", "#bottom=190", "#symVert", "V1:0.74,0.5", "V2:0.48,0.5", "CI2:1:2:f0", "CI2:1:2", "V1:0,0.5", "M2", "L1", "Mtl", "Lbl", "V1:0.556,0.16", "V2:0.924,0.84", "M1", "L2", "V1:0.556,0.84", "V2:0.924,0.16", "M1", "L2"});
        labels.put("electrical_gb.singlesocket", "Single socket");
        // A pair of A tokens around center V3 runs from bl through V1 to br. It appears once after
        // Mbl:f0 and once after a bare Mbl, and a single CLOSE follows the bare copy. M3 then
        // draws the line from the center up to 0.5,0.
        commands.put("electrical_gb.singlesocket", new String[]{"#ratio=1", "#size=10", "#min=5", "#max=200", "#top=35", "#bottom=25", "V1:0,0.5", "V2:1,0.5", "V3:0.5,0.5", "Mbl:f0", "A1:3", "A2:br", "Mbl", "A1:3", "A2:br", "CLOSE", "M3", "V1:0.5,0", "L1"});
        labels.put("electrical_gb.doublesocket", "Double socket");
        // #ratio=2 with two halves: the first spans x 0 to 0.5 around 0.25, the second 0.5 to 1
        // around 0.75. The digits 1 to 4 are rebound between halves. The second half opens with M4
        // because its start is V4 at 0.5,1 rather than the bl corner.
        commands.put("electrical_gb.doublesocket", new String[]{"#ratio=2", "#size=20", "#min=5", "#max=200", "#top=35", "#bottom=25", "V1:0.0,0.5", "V2:0.5,0.5", "V3:0.25,0.5", "V4:0.5,1", "Mbl:f0", "A1:3", "A2:4", "Mbl", "A1:3", "A2:4", "CLOSE", "M3", "V1:0.25,0", "L1", "V1:0.5,0.5", "V2:1,0.5", "V3:0.75,0.5", "V4:0.5,1", "M4:f0", "A1:3", "A2:br", "M4", "A1:3", "A2:br", "CLOSE", "M3", "V1:0.75,0", "L1"});
        labels.put("electrical_gb.floodlightpir", "Flood Light with PIR");
        // d=0.03, G=0.75 and g=0.25 are names set mid-array and used in V tokens; G and g sum to
        // 1. The circle from 0.45 to 0.2 has radius 0.25. The two corner marks use V2 rebound to
        // 0.75,0.25 and 0.75,0.75 together with the tr and br corners.
        commands.put("electrical_gb.floodlightpir", new String[]{"#ratio=0.9", "#size=20", "#min=5", "#max=200", "#top=250", "#bottom=245", "#symVert", "V1:0.45,0.5", "V2:0.2,0.5", "CI2:1:2:f1", "CI2:1:2", "V1:0.274,0.34", "V2:0.626,0.66", "M1", "L2", "V1:0.274,0.66", "V2:0.626,0.34", "M1", "L2", "d=0.03", "V1:0.45,0.11", "V2:d,0.12", "V3:d,0.5", "M1", "A2:3", "V2:d,0.88", "V3:0.45,0.87", "A2:3", "G=0.75", "g=0.25", "V1:G,0", "M1", "Ltr", "V1:1,g", "L1", "V2:0.75,0.25", "Mtr", "L2", "V1:1,G", "M1", "Lbr", "V1:G,1", "L1", "V2:0.75,0.75", "Mbr", "L2"});
        labels.put("electrical_gb.switchedspur", "Switched Spur");
        // The bare name top=0.3 is separate from the #top=105 setting. The V tokens use top as a
        // coordinate, so renaming one does not touch the other. The A pair follows
        // electrical_gb.singlesocket but sits at y 0.3 instead of 0.5.
        commands.put("electrical_gb.switchedspur", new String[]{"#ratio=1.5", "#size=10", "#min=5", "#max=200", "#top=105", "#bottom=95", "top=0.3", "V1:0,top", "V2:1,top", "V3:0.5,top", "Mbl:f0", "A1:3", "A2:br", "Mbl", "A1:3", "A2:br", "CLOSE", "M3", "V1:0.5,0", "L1"});
        // No labels entry. After the circle and WH text, ST., CS and C. tokens follow in groups:
        // CS lists several colon-separated fields, ST tokens are applied, and C.b closes each
        // group. The two C3 colors ff2626 and 2679ff go with ST.t offsets -3 and 3, one on each
        // side. V3 tokens such as V3:ct:0 use letter names instead of coordinates.
        commands.put("electrical_gb.water_heater", new String[]{"#ratio=1", "#size=40", "#min=10", "#max=200", "#top=190", "#bottom=130", "#minYSize=40", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "T0:WH:0.25:0.5:0.5", "ST.scC", "CS:15:0,0.5:0,0.5:-5,1", "ST.r", "ST.u0", "C.b", "V3:ct:0", "C3:ff2626", "CS:3:1,0:1,0:5,0", "ST.r", "ST.d0", "ST.t:-3,0:0,0:0,0", "C.b", "C3:2679ff", "ST.r", "ST.d0", "ST.t:3,0:0,0:0,0", "C.b", "C3:bbbbbb", "CS:7:2,0:2,0:5,0", "ST.r", "ST.f-1", "ST.d20", "ST.rX:-90:0,0:0,0", "C.b"});
        labels.put("electrical_pl.230V", "230V Receptacle");
        // x=0.55 places the vertical. A1:2 runs from V1 (x,0) toward V2 (x,0.5), then V1 is
        // rebound to x,1 and A1:bl uses the bl corner. The stub from x,0.5 to 1,0.5 and the full
        // vertical x,0 to x,1 come last.
        commands.put("electrical_pl.230V", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=400", "#top=35", "#bottom=25", "#symVert", "Mtl", "x=0.55", "V1:x,0", "V2:x,0.5", "A1:2", "V1:x,1", "A1:bl", "V1:x,0.5", "V2:1,0.5", "M1", "L2", "V1:x,0", "V2:x,1", "M1", "L2"});
        labels.put("electrical_pl.3phase", "3-phase receptacle");
        // The same tokens as electrical_pl.230V plus one T0 for the text "3" at 0.4, 0 and 0.5,
        // ending in a six-hex-digit field.
        commands.put("electrical_pl.3phase", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=400", "#top=35", "#bottom=25", "#symVert", "Mtl", "x=0.55", "V1:x,0", "V2:x,0.5", "A1:2", "V1:x,1", "A1:bl", "V1:x,0.5", "V2:1,0.5", "M1", "L2", "V1:x,0", "V2:x,1", "M1", "L2", "T0:3:0.4:0:0.5:000000"});
        labels.put("electrical_pl.alarmpanel", "Alarm panel");
        // x1 to x6 and y1/y2 are names, and y1/y2 are assigned three times (0.1/0.46, 0.55/0.65,
        // 0.75/0.85). Each R1 box uses the values assigned most recently above it. Each small box
        // is 0.15 wide (0.30-0.15, 0.575-0.425, 0.85-0.7), with gaps of 0.125 between them.
        commands.put("electrical_pl.alarmpanel", new String[]{"#ratio=1.32", "#size=20", "#min=5", "#max=200", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "x1=0.1", "x2=0.9", "y1=0.1", "y2=0.46", "V1:x1,y1", "V2:x2,y1", "V3:x2,y2", "V4:x1,y2", "R1:2:3:4", "CLOSE", "x1=0.15", "x2=0.30", "x3=0.425", "x4=0.575", "x5=0.7", "x6=0.85", "y1=0.55", "y2=0.65", "V1:x1,y1", "V2:x2,y1", "V3:x2,y2", "V4:x1,y2", "R1:2:3:4", "CLOSE", "V1:x3,y1", "V2:x4,y1", "V3:x4,y2", "V4:x3,y2", "R1:2:3:4", "CLOSE", "V1:x5,y1", "V2:x6,y1", "V3:x6,y2", "V4:x5,y2", "R1:2:3:4", "CLOSE", "y1=0.75", "y2=0.85", "V1:x1,y1", "V2:x2,y1", "V3:x2,y2", "V4:x1,y2", "R1:2:3:4", "CLOSE", "V1:x3,y1", "V2:x4,y1", "V3:x4,y2", "V4:x3,y2", "R1:2:3:4", "CLOSE", "V1:x5,y1", "V2:x6,y1", "V3:x6,y2", "V4:x5,y2", "R1:2:3:4", "CLOSE"});
        labels.put("electrical_pl.camera", "Camera");
        // x1=0.7 splits off a body drawn by Rtl:1:2:bl and two boxes on the right made from x1, x2
        // and y1 to y4. Those boxes use R1:2:3:4:f0 in the first pass and plain M1/L1 chains in
        // the second, so their outlines are given twice in different token forms.
        commands.put("electrical_pl.camera", new String[]{"#ratio=2.14", "#size=40", "#min=10", "#max=200", "#top=240", "#bottom=230", "#symVert", "x1=0.7", "x2=0.88", "y1=0.2", "y2=0.8", "y3=0.35", "y4=0.65", "V1:x1,0", "V2:x1,1", "Rtl:1:2:bl:f0", "V1:x1,y1", "V2:x2,y1", "V3:x2,y2", "V4:x1,y2", "R1:2:3:4:f0", "V1:x2,y3", "V2:1,y3", "V3:1,y4", "V4:x2,y4", "R1:2:3:4:f0", "V1:x1,0", "V2:x1,1", "Rtl:1:2:bl", "CLOSE", "V1:x1,y1", "M1", "V1:x2,y1", "L1", "V1:x2,y2", "L1", "V1:x1,y2", "L1", "V1:x2,y3", "M1", "V1:1,y3", "L1", "V1:1,y4", "L1", "V1:x2,y4", "L1"});
        labels.put("electrical_pl.ceilingmotionsensor", "Ceiling motion sensor");
        // a and b are set twice. First they are 0.34/0.66, and the inner circle from 0.5 to b =
        // 0.66 has radius 0.16. Later they are 0.14645/0.85355, which sum to 1 and lie 0.35355
        // from 0.5; 0.35355×√2 ≈ 0.5 puts the points on the outer circle. c/d = 0.3869/0.6131 lie
        // 0.1131 from 0.5, and 0.1131×√2 ≈ 0.16, the inner radius. So each diagonal runs between
        // the two circles.
        commands.put("electrical_pl.ceilingmotionsensor", new String[]{"#ratio=1", "#size=20", "#min=10", "#max=200", "#top=250", "#bottom=245", "a=0.34", "b=0.66", "V1:0.5,0.5", "V2:1,0.5", "V3:b,0.5", "CI2:1:2:f0", "CI2:1:2", "CI2:1:3", "V1:0.5,0", "V2:0.5,a", "M1", "L2", "V1:0.5,b", "V2:0.5,1", "M1", "L2", "V1:0,0.5", "V2:a,0.5", "M1", "L2", "V1:b,0.5", "V2:1,0.5", "M1", "L2", "a=0.14645", "b=0.85355", "c=0.3869", "d=0.6131", "V1:b,a", "M1", "V1:d,c", "L1", "V1:a,a", "M1", "V1:c,c", "L1", "V1:b,b", "M1", "V1:d,d", "L1", "V1:a,b", "M1", "V1:c,d", "L1"});
        labels.put("electrical_pl.motionsensor", "Motion sensor");
        // x1, x2, y1 and y2 are set once for the body and reassigned (0.6, 0.67, 0.9, 0.23, 0.77)
        // for the rays, so the body tokens must stay above the second assignment. The first body
        // pass after M1:f0 ends without CLOSE; only the second, bare pass ends with CLOSE.
        commands.put("electrical_pl.motionsensor", new String[]{"#ratio=1.8", "#size=20", "#min=10", "#max=200", "#top=250", "#bottom=245", "#symVert", "x1=0.4", "x2=0.6", "y1=0.2", "y2=0.8", "V1:0,0.5", "M1:f0", "V1:x1,y1", "L1", "V1:x2,y1", "V2:x2,0.5", "A1:2", "V1:x2,y2", "V2:x1,y2", "A1:2", "V1:0,0.5", "M1", "V1:x1,y1", "L1", "V1:x2,y1", "V2:x2,0.5", "A1:2", "V1:x2,y2", "V2:x1,y2", "A1:2", "CLOSE", "x1=0.6", "x2=0.67", "x3=0.9", "y1=0.23", "y2=0.77", "V1:x1,y1", "M1", "V1:x3,0", "L1", "V1:x1,y2", "M1", "V1:x3,1", "L1", "V1:x2,0.5", "M1", "V1:1,0.5", "L1"});
        labels.put("electrical_pl.videophone", "Video phone");
        // Carries #mirrorx. The last stroke uses y values above 1 (1.14 to 1.25), so the
        // coordinates are not limited to 0 to 1. x is set to 0.8 and later to 0.82, and each R
        // token reads the value set just before it.
        commands.put("electrical_pl.videophone", new String[]{"#ratio=1.3", "#size=30", "#min=10", "#max=200", "#mirrorx", "#top=150", "#bottom=140", "x=0.8", "V1:x,0", "V2:x,1", "Rtl:1:2:bl:f0", "Rtl:1:2:bl", "CLOSE", "x1=0.1", "x2=0.7", "y1=0.2", "y2=0.8", "V1:x1,y1", "V2:x2,y1", "V3:x2,y2", "V4:x1,y2", "R1:2:3:4", "CLOSE", "x=0.82", "V1:x,0", "V2:x,1", "R1:tr:br:2:f0", "R1:tr:br:2", "CLOSE", "V1:0.915,1", "M1", "V1:0.915,1.25", "L1", "V1:0.76,1.25", "L1", "V1:0.76,1.14", "L1", "V1:0.84,1.14", "L1", "V1:0.84,1.20", "L1", "V1:0.70,1.2", "L1", "V1:0.7,0.95", "L1"});
        labels.put("fire.epwap", "Extinguiser pressurized water (AP)");
        // Outer circle of radius 0.5, plus an inner CI2:1:3 reaching 0.6, a radius of 0.1, with
        // the :f suffix.
        commands.put("fire.epwap", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,1", "V3:0.5,0.6", "CI2:1:2:f0", "CI2:1:2", "CI2:1:3:f"});
        labels.put("fire.epabc", "Extinguisher powder ABC");
        // Like fire.epwap but the inner radius is 0.18 (0.68-0.5), with two lines through the
        // center: one from the left edge at 0,0.5 and one from 0.5,0 to 0.5,1.
        commands.put("fire.epabc", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,1", "V3:0.5,0.68", "CI2:1:2:f0", "CI2:1:2", "CI2:1:3:f", "V2:0,0.5", "M1", "L2", "V1:0.5,0", "V2:0.5,1", "M1", "L2"});
        labels.put("fire.ecppqs", "Extinguisher chemical powder (PQS)");
        // The two center lines of fire.epabc without the inner circle.
        commands.put("fire.ecppqs", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2", "V2:0,0.5", "M1", "L2", "V1:0.5,0", "V2:0.5,1", "M1", "L2"});
        labels.put("fire.ecdco2", "Extinguisher carbon dioxide (CO₂)");
        // V2 is the top point 0.5,0 and V3 the left point 0,0.5. M2 with L1 and then L3 draws from
        // the top to the center and on to the left edge.
        commands.put("fire.ecdco2", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "CI2:1:2", "V3:0,0.5", "M2", "L1", "L3"});
        labels.put("fire.pfa", "Point fire alarm");
        // Circle of radius 0.5 with one T0 text A at 0.3, 0.5 and 0.5.
        commands.put("fire.pfa", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "CI2:1:2", "T0:A:0.3:0.5:0.5"});
        labels.put("fire.sns", "Signal no smoking");
        // Same shape as fire.pfa with text P1, but with two-number #size, #min and #max values
        // that match #ratio=1.
        commands.put("fire.sns", new String[]{"#ratio=1", "#size=50,50", "#min=10,10", "#max=200,200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "CI2:1:2", "T0:P1:0.3:0.5:0.5"});
        labels.put("fire.so", "Signal output");
        // The usual rectangle pair and CLOSE, with T0 text Output. #ratio=2.60 is written with a
        // trailing zero.
        commands.put("fire.so", new String[]{"#ratio=2.60", "#size=100", "#min=50", "#max=400", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:Output:0.4:0.5:0.5"});
        labels.put("fire.poel2x8w", "Point of emergency lighting 2x8W");
        // V3 and V4 are rebound to mirrored values whose x sums to 1 (0.06 with 0.94, 0.26 with
        // 0.74), and C3:4:5 followed by C4:3:2 walks the arc from one side through the top point
        // 0.5,0 to the other. The arc run appears once after M1:f0 and again after a bare M1, and
        // the dividing lines sit in between.
        commands.put("fire.poel2x8w", new String[]{"#ratio=1.54", "#size=60", "#min=10", "#max=300", "#top=150", "#bottom=140", "V1:0,0.53", "V2:1,0.53", "V3:0.06,0.2", "V4:0.26,0", "V5:0.5,0", "M1:f0", "C3:4:5", "V4:0.74,0", "V3:0.94,0.2", "C4:3:2", "V1:0.5,0.53", "V2:0.5,1", "M1", "L2", "V1:0,0.53", "V2:1,0.53", "M1", "L2", "V3:0.06,0.2", "V4:0.26,0", "V5:0.5,0", "M1", "C3:4:5", "V4:0.74,0", "V3:0.94,0.2", "C4:3:2"});
        labels.put("fire.im2x100w", "Independent module 2x100W");
        // Token-for-token equal to fire.poel2x8w plus a T0 text MA at 0.19, 0.5 and 0.35.
        commands.put("fire.im2x100w", new String[]{"#ratio=1.54", "#size=60", "#min=10", "#max=300", "#top=150", "#bottom=140", "V1:0,0.53", "V2:1,0.53", "V3:0.06,0.2", "V4:0.26,0", "V5:0.5,0", "M1:f0", "C3:4:5", "V4:0.74,0", "V3:0.94,0.2", "C4:3:2", "V1:0.5,0.53", "V2:0.5,1", "M1", "L2", "V1:0,0.53", "V2:1,0.53", "M1", "L2", "V3:0.06,0.2", "V4:0.26,0", "V5:0.5,0", "M1", "C3:4:5", "V4:0.74,0", "V3:0.94,0.2", "C4:3:2", "T0:MA:0.19:0.5:0.35"});
        labels.put("fire.cie", "Central emergency lighting");
        // Rectangle pair with T0 text C.E.L.; the dots are part of the text field and contain no
        // colon, so the field count stays at five.
        commands.put("fire.cie", new String[]{"#ratio=2.2", "#size=100", "#min=50", "#max=400", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:C.E.L.:0.4:0.5:0.5"});
        labels.put("fire.battery", "Battery");
        // Rectangle pair with T0 text B and #ratio=1.
        commands.put("fire.battery", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=400", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:B:0.4:0.5:0.5"});
        labels.put("fire.cfa", "Central fire alarm");
        // Rectangle pair with T0 text A at #ratio=1.82, #size=90.
        commands.put("fire.cfa", new String[]{"#ratio=1.82", "#size=90", "#min=50", "#max=400", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:A:0.4:0.5:0.5"});
        labels.put("fire.ao", "Alternative output");
        // Mtl:f0, Ltr and a line to 0.5,1 form the shape, and CLOSE follows only the second, bare
        // copy.
        commands.put("fire.ao", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=400", "#top=150", "#bottom=140", "Mtl:f0", "Ltr", "V1:0.5,1", "L1", "Mtl", "Ltr", "V1:0.5,1", "L1", "CLOSE"});
        labels.put("fire.hp", "Hydrant pass");
        // V1 is the center 0.5,0.5. The filled part runs Mtl:f0, Ltr, Lbr, L1, Lbl and then Mbl:f,
        // L1, Lbr, CLOSE. The bare outline and the diagonals follow, and V2/V3 at 0.43 and 0.57 on
        // y 0.13 form the small head over 0.5,0.18.
        commands.put("fire.hp", new String[]{"#ratio=1.7", "#size=80", "#min=20", "#max=400", "#top=150", "#bottom=140", "V1:0.5,0.5", "Mtl:f0", "Ltr", "Lbr", "L1", "Lbl", "Mbl:f", "L1", "Lbr", "CLOSE", "Mbr", "Ltr", "Ltl", "Lbl", "Mtl", "L1", "Ltr", "M1", "V1:0.5,0.18", "L1", "V2:0.43,0.13", "V3:0.57,0.13", "M2", "L1", "L3"});
        labels.put("fire.ph", "Point hydrant");
        // Rectangle pair plus the two diagonals Mtl to Lbr and Mtr to Lbl.
        commands.put("fire.ph", new String[]{"#ratio=1.7", "#size=80", "#min=20", "#max=400", "#top=150", "#bottom=140", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "Mtl", "Lbr", "Mtr", "Lbl"});
        labels.put("fire.cm", "Camera monitoring");
        // The circle spans the box. V3 and V4 at x 0.3 have y 0.0416 and 0.9584, which sum to 1,
        // so the M2, L3, L4, CLOSE run is symmetric about y 0.5.
        commands.put("fire.cm", new String[]{"#ratio=1", "#size=50", "#min=10", "#max=200", "#top=150", "#bottom=140", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "V3:0.3,0.0416", "V4:0.3,0.9584", "M2", "L3", "L4", "CLOSE"});
        labels.put("fire.fdp60", "Fire door P-60");
        // Mbl, L1 to 0.25,1 and L1 to 0.25,0, then A2:3 from 0.75,0 to 0.75,1 and Lbr. T0 text 60
        // sits at 0.22, 0.5 and 0.85.
        commands.put("fire.fdp60", new String[]{"#ratio=2", "#size=100", "#min=50", "#max=400", "#top=150", "#bottom=140", "Mbl", "V1:0.25,1", "L1", "V1:0.25,0", "L1", "V2:0.75,0", "V3:0.75,1", "A2:3", "Lbr", "T0:60:0.22:0.5:0.85"});
        labels.put("fire.fab", "Fire alarm buzzer");
        // s=0.46 sets the x of V1 and V2. The body runs Mtl:f0, L1, L2, Lbl and is repeated bare
        // before CLOSE. The circle from 0.73 to s has radius 0.27. Mtr, L2, Lbr draw the final
        // open shape.
        commands.put("fire.fab", new String[]{"#ratio=1.60", "#size=70", "#min=10", "#max=400", "#top=150", "#bottom=140", "s=0.46", "V1:s,0.16", "V2:s,0.84", "Mtl:f0", "L1", "L2", "Lbl", "Mtl", "L1", "L2", "Lbl", "CLOSE", "V1:0.73,0.5", "V2:s,0.5", "CI2:1:2:f0", "CI2:1:2", "Mtr", "L2", "Lbr"});
        // Split into sections by IF tokens that test height: >15 and <40, <40, >15, and >=40. A
        // height of 20 meets the first three, 10 meets only <40, and 40 meets >15 and >=40; the
        // first and last tests never hold together. BS, ST., B.b and BO tokens follow the same
        // group pattern as the CS/C.b groups elsewhere, with BO carrying corner codes such as flt
        // and frb.
        commands.put("general.tv", new String[]{"#min=45,10", "#max=250,90", "#top=110", "#bottom=60", "#size=100,25", "#minYSize=20",
                "IFheight>15andheight<40", "V1:0.3,0", "V2:0.7,0", "V3:0.7,1", "V4:0.3,1", "R1:2:3:4:f1", "C3:1", "BS:0,0.4:1,0:0,1", "ST.r", "ST.d0", "B.b", "V3:bu:0", "V3:bd:0", "BS:6,0:5,0:3,0", "ST.r", "ST.d1", "B.b", "V3:bu:1", "V3:bd:1",
                "IFheight<40", "V1:0,0,0,-3,0,0.5", "V2:0,0,1,-3,0,0.5", "V3:0,0,1,3,0,0.5", "V4:0,0,0,3,0,0.5", "R1:2:3:4:f0", "V1:10,0,0,-3,0,0.5", "M1:f0", "V1:13,0,0,-6,0,0.5", "L1", "V1:-13,0,1,-6,0,0.5", "L1", "V1:-10,0,1,-3,0,0.5", "L1", "C3:0", "BS:0,1:-6,1:6,0", "ST.r", "ST.u0", "B.b", "BS:-20,1:-14,1:3,0", "ST.r", "ST.u4", "ST.t:0,0:0,0:-4.5,0", "V3:bf:0", "BO:flt:-1,0:1,0:0,0", "BO:frt:1,0:1,0:0,0", "BO:flb:-1,0:-1,0:0,0", "BO:frb:1,0:-1,0:0,0", "B.b", "V3:bf:1",
                "V1:0,0,0,-3,0,0.5", "V2:0,0,1,-3,0,0.5", "V3:0,0,1,3,0,0.5", "V4:0,0,0,3,0,0.5", "R1:2:3:4", "CLOSE", "V1:10,0,0,-3,0,0.5", "M1", "V1:13,0,0,-6,0,0.5", "L1", "V1:-13,0,1,-6,0,0.5", "L1", "V1:-10,0,1,-3,0,0.5", "L1",
                "IFheight>15", "V1:0,0,0.3,-6,0,0.5", "M1", "V1:0.3,0", "L1", "V1:0.7,0", "L1", "V1:0,0,0.7,-6,0,0.5", "L1",
                        "V1:0,0,0.3,3,0,0.5", "M1", "V1:0.3,1", "L1", "V1:0.7,1", "L1", "V1:0,0,0.7,3,0,0.5", "L1",
                "IFheight>=40", "V1:0,0.2", "V2:1,0.2", "R1:2:br:bl:f0", "V1:0.2,0.2", "M1:f0", "V1:0.3,0", "L1", "V1:0.7,0", "L1", "V1:0.8,0.2", "L1",
                "V1:0,0.2", "V2:1,0.2", "R1:2:br:bl", "CLOSE", "V1:0.2,0.2", "M1", "V1:0.3,0", "L1", "V1:0.7,0", "L1", "V1:0.8,0.2", "L1",
                "BS:0,1:-4,1:0,0.8", "ST.r", "ST.u0", "ST.f0", "B.b", "C3:1", "BS:-2,1:4,0:-2,0.8", "ST.r", "ST.d0", "ST.f1", "V3:bu:0", "B.b", "C3:0", "V3:bu:1", "V3:bf:0",
                "BS:0,0.6:0,0.6:0,0.2", "ST.r", "ST.b0", "ST.t:0,0:2,0:0,0", "BO:blb:0,0.1:0,0.1:0,0", "BO:brb:0,-0.1:0,0.1:0,0", "BO:blt:0,0.1:0,-0.1:0,0", "BO:brt:0,-0.1:0,-0.1:0,0", "B.b"
        });
        // t, o, r and R are names, and r=1 and R=5 differ only by case, so a typo between them
        // changes the value used. The R tokens with semicolons attach a name to each digit, for
        // example R4;R:3;R:2;r:1;r. The four blade groups repeat the same ST.d0, ST.l0, ST.rX:10
        // run, three of them preceded by ST.rY at 90, 180 and 270.
        commands.put("general.ceilingfan", new String[]{"#ratio=1", "#size=100", "#min=50", "#max=200", "#top=250", "#bottom=200", "#minYSize=5",
                "V1:0.5,0.5", "CI:1:10:f0", "CI:1:10", "M1", "t=6", "o=12", "r=1", "R=5",
                "V1:-t,0,0.5,0,0,0", "V2:t,0,0.5,0,0,0", "V3:t,0,0.5,-o,0,0.5", "V4:-t,0,0.5,-o,0,0.5", "R4;R:3;R:2;r:1;r:f1", "R4;R:3;R:2;r:1;r", "CLOSE",
                "V1:-t,0,0.5,0,0,1", "V2:t,0,0.5,0,0,1", "V3:t,0,0.5,o,0,0.5", "V4:-t,0,0.5,o,0,0.5", "R1;r:2;r:3;R:4;R:f1", "R1;r:2;r:3;R:4;R", "CLOSE",
                "V1:o,0,0.5,-t,0,0.5", "V2:0,0,1,-t,0,0.5", "V3:0,0,1,t,0,0.5", "V4:o,0,0.5,t,0,0.5", "R4;R:3;r:2;r:1;R:f1", "R4;R:3;r:2;r:1;R", "CLOSE",
                "V1:-o,0,0.5,-t,0,0.5", "V2:0,0,0,-t,0,0.5", "V3:0,0,0,t,0,0.5", "V4:-o,0,0.5,t,0,0.5", "R3;r:4;R:1;R:2;r:f1", "R3;r:4;R:1;R:2;r", "CLOSE",
                "C3:1", "BS:-o,0.5:0.5,0:o,0", "ST.r", "ST.d0", "ST.l0", "ST.rX:10:0,0:0,0", "B.b", "ST.r", "ST.rY:90:0,0:0,0", "ST.d0", "ST.l0", "ST.rX:10:0,0:0,0", "B.b", "ST.r", "ST.rY:180:0,0:0,0", "ST.d0", "ST.l0", "ST.rX:10:0,0:0,0", "B.b", "ST.r", "ST.rY:270:0,0:0,0", "ST.d0", "ST.l0", "ST.rX:10:0,0:0,0", "B.b",
                "C3:0", "ST.scC", "CS:7:10,0:10,0:5,0", "ST.r", "ST.d-2.5", "C.b", "CS:7:5,0:5,0:5,0", "ST.r", "ST.u0", "C.b", "V3:ct:0", "V3:cb:0", "CS:3:1,0:1,0:-7.5,1", "ST.r", "ST.u5", "C.b"
        });
        // r=2.5, R=5 and d=2 are names used in CI and R tokens, and CI:1:r takes its radius by
        // name. The ST.r token is unrelated to the name r; the ST. prefix keeps it distinct.
        // #symVert sits with the '#' settings at the front.
        commands.put("general.radiator", new String[]{"#size=150,10", "#min=30,5", "#max=400,20", "#top=75", "#bottom=15", "#minYSize=20", "#symVert",
                "r=2.5", "R=5", "V1:r,0,0,0.5", "CI:1:r:f0", "CI:1:r", "CI:1:1",
                "V1:R,0,0,0", "V2:R,0,0,1", "d=2", "R2;d:br;d:tr;d:1;d:f1", "R2;d:br;d:tr;d:1;d", "CLOSE",
                "CS:7:2,0:2,0:5,0", "ST.scC", "ST.r", "ST.l0.5", "ST.u0", "ST.rZ:90:0,0:0,0", "V3:cb:0", "C.b", "ST.scB", "C3:1", "BS:-5,1:0,1:0,1", "ST.r", "ST.r0", "B.b"
        });
        // IFbottom<2 and ELSE split the array into two branches. The ELSE branch runs to the end,
        // so anything appended after it falls inside that branch. Both branches end with the same
        // B.pu, ST.puB, C3:888888 and B.po, ST.po bracket around a handle group, and the
        // bracketing pairs must stay balanced.
        commands.put("general.cabinet", new String[]{"#min=15,10", "#max=400,100", "#size=90,31", "#top=200", "#bottom=142", "#minYSize=20",
                "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                        "V1:0,0,1,-2,0,1", "V2:0,0,0,-2,0,1", "M1", "L2",
                                "V1:0,0,0.5,-2,0,1", "V2:0,0,0.5,0,0,1", "M1","L2",
                        "V1:2,0,0.5,0,0,1", "V2:2,0,0.5,2,0,1", "M1","L2",
                                "V1:5,0,0.5,2,0,1", "L1",
                        "V1:-2,0,0.5,0,0,1",  "V2:-2,0,0.5,2,0,1", "M1","L2",
                                "V1:-5,0,0.5,2,0,1", "L1",
                "IFbottom<2",  "BS:0,1:10,0:-7,1", "V3:bd:0", "ST.r", "ST.d0", "ST.b0", "B.b",
                "V3:ba:1", "BS:-4,1:2,0:-4.2,1", "ST.r", "ST.d10", "ST.b0", "B.b",
                "ST.scBC", "BCS:2,0:-13,1:-4.2,1", "ST.r", "ST.u3", "ST.b0", "ST.l0", "BC.b", "ST.r", "ST.u3", "ST.b0", "ST.r0", "BC.b",
                "V3:bl:0", "V3:br:0",
                "BCS:-4,1:-15,1:2,0", "ST.r", "ST.d12", "ST.b0", "BC.b",
                "V3:ba:1", "BCS:0,1:3,0:0,1", "ST.r", "ST.u0", "BC.b",
                "ST.scB", "BS:-0.1,0.5:-13.2,1:2,0", "ST.r", "ST.l0", "ST.f2", "ST.d10", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.r4", "ST.u4", "ST.f-3", "B.b", "B.po", "ST.po",
                "BS:-0.1,0.5:-13.2,1:2,0", "ST.r", "ST.r0", "ST.f2", "ST.d10", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.l4", "ST.u4", "ST.f-3", "B.b", "B.po", "ST.po",
                "ELSE",
                        "ST.scBC", "BCS:0,1:2,0:-2.2,1", "ST.r", "ST.u0", "ST.b0", "BC.b",
                        "ST.scB", "BS:0,1:2,0:-2.2,1", "ST.r", "ST.d0", "ST.b0", "B.b",
                        "BS:2,0:-4,1:-2.2,1", "V3:bu:0", "V3:bd:0", "ST.r", "ST.u2", "ST.l0", "ST.b0", "B.b",
                        "ST.r", "ST.u2", "ST.r0", "ST.b0", "B.b",
                        "BS:-4,1:-4,1:2,0", "V3:bl:0", "V3:br:0", "ST.r", "ST.l2", "ST.u2", "ST.b0", "B.b",
                        "BS:-0.1,0.5:0,1:2,0", "V3:ba:1", "ST.r", "ST.l0", "ST.f0", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.r4", "ST.d4", "ST.f-3", "B.b", "B.po", "ST.po",
                        "ST.r", "ST.r0", "ST.f0", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.l4", "ST.d4", "ST.f-3", "B.b", "B.po", "ST.po"

        });
        // Carries #mirrorx. The tokens are a rectangle pair, two offset polylines in the
        // six-number form, and then BS groups. ST.puB and ST.po bracket the 888888 group, and the
        // last four B.b groups differ only in their ST.l/ST.r and ST.f/ST.b choices with offset 3.
        commands.put("general.microwave", new String[]{"#min=20,20", "#max=150,150", "#size=56,40", "#top=113", "#bottom=85", "#mirrorx", "#minYSize=20",
                "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                        "V1:0,0,0,-3,0,1", "M1", "V1:-10,0,1,-3,0,1", "L1", "V1:-10,0,1,0,0,1","L1",
                        "V1:5,0,0,0,0,1", "M1", "V1:5,0,0,3,0,1", "L1", "V1:10,0,0,3,0,1", "L1",
                "BS:0,1:-1,1:-3,1", "ST.r", "ST.u0", "ST.b0", "B.b"
                , "BS:9.5,0:-1,1:3,0", "V3:bb:0", "ST.r", "ST.u0", "ST.f0", "ST.r0", "B.b"
                , "BS:-10,1:-1,1:2.8,0", "V3:bb:1", "ST.r", "ST.u0", "ST.f0", "ST.l0", "B.b"
                , "V3:bb:0", "ST.puB", "C3:888888", "BS:1,0:-7,1:3,0",  "ST.r", "ST.u3", "ST.f-3", "ST.r3", "B.b", "ST.po"
                , "V3:bb:1", "V3:bu:0", "BS:3,0:1,0:3,0"
                ,"ST.r", "ST.d0", "ST.l3", "ST.f3", "B.b", "ST.r", "ST.d0", "ST.r3", "ST.f3", "B.b", "ST.r", "ST.d0", "ST.l3", "ST.b3", "B.b", "ST.r", "ST.d0", "ST.r3", "ST.b3", "B.b"
        });
        // The R token pairs corner names with a numeric value after a semicolon (bl;3, br;3),
        // where other entries use a name. Four BO tokens set per-corner offsets for the single BS
        // group.
        commands.put("general.aircond", new String[]{"#min=30,10", "#max=350,150", "#size=89,19", "#top=210", "#bottom=175", "#minYSize=20",
                "Rbl;3:br;3:tr:tl:f0", "Rbl;3:br;3:tr:tl", "CLOSE",
                "V1:5,0,0,0,0,1","M1","V1:5,0,0,-2,0,1", "L1","V1:-5,0,1,-2,0,1", "L1","V1:-5,0,1,0,0,1", "L1",
                "V1:-5,0,1,-4,0,1", "CI:1:0.5",
                "BS:0,1:0,1:0,1", "BO:flt:0,0:-1,0:0,0", "BO:frt:0,0:-1,0:0,0", "BO:flb:0,0:5,0:-3,0", "BO:frb:0,0:5,0:-3,0", "ST.r", "B.b"
        });
        // The tokens set four V points, an R1:2:3:4 box, then BS groups and two CS groups under
        // ST.scC, each with ST.rX:90 and mirrored ST.l10 and ST.r10 offsets. Each B.pu/ST.puB
        // opener has a matching B.po/ST.po closer.
        commands.put("general.owen", new String[] { "#min=20,20", "#max=200,140", "#size=60,58", "#top=82", "#bottom=0", "#minYSize=40", "Rbl;1:br;1:tr:tl:f0", "Rbl;1:br;1:tr:tl", "CLOSE",
                "V1:0,0,0,-2,0,1", "M1",
                        "V1:0,0,1,-2,0,1", "L1",
                "V1:5,0,0,0,0,1", "V2:5,0,0,4,0,1", "V3:-5,0,1,4,0,1", "V4:-5,0,1,0,0,1", "R1:2:3:4", "BS:0,1:10,0:-5,1", "V3:bu:0", "ST.r", "ST.d0", "ST.b0", "B.b", "BS:0,1:-20,1:-3,1", "ST.r", "ST.d10", "ST.b0", "B.b", "V3:bu:1", "BS:0,1:-20.5,1:2.8,0", "ST.r", "ST.d10", "ST.f0", "B.b", "ST.puB", "B.pu", "C3:888888", "BS:-10,1:0.5,0:3,0", "ST.r", "ST.f-3", "ST.u3", "B.b", "B.po", "ST.po",
                "BS:0,1:10,0:0,1", "ST.r", "ST.u0", "B.b", "ST.puB", "ST.scC", "CS:7:2,0:2,0:2,0", "C3:888888", "V3:cb:0", "ST.r", "ST.l10", "ST.f-2", "ST.rX:90:0,0:0,0", "C.b", "ST.r", "ST.r10", "ST.f-2", "ST.rX:90:0,0:0,0", "C.b"
        });
        // a=2, b=16 and c=12 are names attached to corner digits in the R tokens. #size=36,57 lies
        // between #min=32,44 and #max=45,70 in both numbers. MOD3D:bidet appears in no other
        // entry.
        commands.put("general.bidet", new String[] {"#size=36,57", "#min=32,44", "#max=45,70", "#top=43", "#bottom=0", "#minYSize=30", "a=2", "b=16", "Rbl;a:br;a:tr;b:tl;b:f0", "Rbl;a:br;a:tr;b:tl;b", "CLOSE", "V1:4,0,0,-15,0,1", "V2:-4,0,1,-15,0,1", "V3:-4,0,1,4,0,0", "V4:4,0,0,4,0,0", "c=12", "R1;c:2;c:3;c:4;c", "CLOSE", "V1:0,0.5,-25,1", "CI:1:2", "V1:0,0.5,-9,1", "CI:1:1.5"
            , "MOD3D:bidet"
        });
        // 274.32 = 108 × 2.54 and 365.76 = 144 × 2.54. With #top=1 and #bottom=0 the entry is one
        // unit between them, and a single BCS group ends with BC.b.
        commands.put("general.rug", new String[] { "#size=274.32,365.76", "#min=10,10", "#max=2000,2000", "#top=1", "#bottom=0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "BCS:0,1:0,1:0,1", "ST.r", "BC.b"
        });
        // The four V tokens use a four-number form for edge midpoints. Abr, Atr, Atl and Abl each
        // name a corner and a digit. The run appears once after M1:f0 ending in CLOSE and once
        // after a bare M1 without CLOSE; general.cylinder and general.trashcan repeat it.
        commands.put("general.rugOval", new String[] { "#size=274.32,365.76", "#min=10,10", "#max=2000,2000", "#top=1", "#bottom=0",
                "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                "M1", "Abr:3", "Atr:2", "Atl:4", "Abl:1",
                "ST.scC", "CS:23:0,0.5:0,0.5:0,1", "ST.r", "C.b"
        });
        // 86.6/100 = 0.866, which is close to √3/2 ≈ 0.8660. The path Mbl, Lbr, L1 to 0.5,0 (third
        // and sixth values) appears twice, once with :f0. The BO offsets of ±0.5 on the bottom
        // corners pair with that top point.
        commands.put("general.triangle", new String[] { "#size=100,86.6", "#min=1,1", "#max=10000,10000", "#top=100", "#bottom=0", "V1:0,0,0.5,0,0,0",
                "Mbl:f0", "Lbr", "L1", "CLOSE",
                "Mbl", "Lbr", "L1", "CLOSE",
                "V3:bb:0", "BS:0,1:0,1:0,1", "BO:blb:0,0.5:0,0:0,0", "BO:blt:0,0.5:0,0:0,0", "BO:brb:0,-0.5:0,0:0,0", "BO:brt:0,-0.5:0,0:0,0",
                "ST.r", "B.b"
        });
        // Shares its drawing tokens with general.rugOval; only the size limits and #top differ.
        // The array has to be edited in both places to keep them alike.
        commands.put("general.cylinder", new String[] { "#size=50,50", "#min=1,1", "#max=10000,10000", "#top=100", "#bottom=0", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0",
                "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                "M1", "Abr:3", "Atr:2", "Atl:4", "Abl:1",
                "ST.scC", "CS:23:0,0.5:0,0.5:0,1", "ST.r", "C.b"
        });
        // The rectangle pair, then a CS group whose fifth field h,d,w has no counterpart in the
        // other CS tokens, followed by ST.rZ:90.
        commands.put("general.cylinderHor", new String[] { "#size=100,20", "#min=1,1", "#max=10000,10000", "#top=100", "#bottom=80", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "ST.scC", "CS:23:0,0.5:0,0.5:0,1:h,d,w", "ST.r", "ST.rZ:90:0,0:0,0", "C.b"
        });
        // The CI2 tokens share center 0.5,0.5 and reach 1 and 0.95, radii 0.5 and 0.45. The
        // five-point polyline between them runs from 0.85,0.22 to 0.85,0.78.
        commands.put("general.drain", new String[] { "#size=20,20", "#ratio=1", "#min=1,1", "#max=100,100", "#top=1", "#bottom=0", "V1:0.5,0.5", "V2:1,0.5", "V3:0.95,0.5", "CI2:1:2:f0", "CI2:1:2", "CI2:1:3",
                "V1:0.85,0.22", "M1", "V1:0.75,0.33", "L1", "V1:0.7,0.5", "L1", "V1:0.75,0.66", "L1", "V1:0.85,0.78", "L1",
                "ST.scC", "CS:13:0,0.5:0,0.5:0,1", "ST.r", "C.b"
        });
        // #size=45,31 is half the 90 width of general.cabinet with the same depth. The token
        // pattern follows that entry but with a single door: IFbottom<2 then ELSE, and each branch
        // ends with one B.pu to ST.po bracket. #mirrorx sits after #minYSize.
        commands.put("general.cabinetHalf", new String[] {"#min=15,10", "#max=400,100", "#size=45,31", "#top=200", "#bottom=142", "#minYSize=20",
                "#mirrorx", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                "V1:0,0,1,-2,0,1", "V2:0,0,0,-2,0,1", "M1", "L2",
                "V1:2,0,0,0,0,1", "V2:2,0,0,2,0,1", "M1", "L2",
                "V1:5,0,0,2,0,1", "L1",
                "IFbottom<2", "BS:0,1:10,0:-7,1", "V3:bd:0", "V3:bu:0", "ST.r", "ST.d0", "ST.b0", "B.b", "BS:2,0:-13,1:-4.2,1", "ST.r", "ST.u3", "ST.b0", "ST.l0", "B.b", "ST.r", "ST.u3", "ST.b0", "ST.r0", "B.b", "V3:bl:0", "V3:br:0", "BS:-4,1:-15,1:2,0", "ST.r", "ST.d12", "ST.b0", "B.b", "V3:ba:1", "BS:-4,1:2,0:-4.2,1", "ST.r", "ST.d10", "ST.b0", "B.b", "ST.scBC", "BCS:0,1:3,0:0,1", "ST.r", "ST.u0", "BC.b",
                "ST.scB", "BS:0,1:-13.2,1:2,0", "ST.r", "ST.l0", "ST.f2", "ST.d10", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.l4", "ST.u4", "ST.f-3", "B.b", "B.po", "ST.po",
                "ELSE",
                "BS:0,1:2,0:-2.2,1", "ST.r", "ST.u0", "ST.b0", "B.b",
                "ST.r", "ST.d0", "ST.b0", "B.b",
                "BS:2,0:-4,1:-2.2,1", "V3:bu:0", "V3:bd:0", "ST.r", "ST.u2", "ST.l0", "ST.b0", "B.b", "ST.r", "ST.u2", "ST.r0", "ST.b0", "B.b",
                "BS:-4,1:-4,1:2,0", "V3:bl:0", "V3:br:0", "ST.r", "ST.l2", "ST.u2", "ST.b0", "B.b",
                "BS:0,1:0,1:2,0", "V3:ba:1", "ST.r", "ST.l0", "ST.f0", "B.b", "B.pu", "ST.puB", "V3:bb:0", "C3:888888", "BS:10,0:1,0:3,0", "ST.r", "ST.l4", "ST.d4", "ST.f-3", "B.b", "B.po", "ST.po"
                }
            );
        // #top and #bottom are both 250. Mbl:f0 and Mbr:f each start a path to the tip V1 and the
        // notch V2 with CLOSE, and the last run outlines both halves bare. A lone V3:ba:1 ends the
        // array.
        commands.put("general.northArrow", new String[] {"#ratio=0.533", "#size=100", "#min=5", "#max=2000", "#top=250", "#bottom=250", "#minYSize=5",
                "V1:0.5,0", "V2:0.5,0.66", "Mbl:f0", "L1", "L2", "CLOSE",
                "Mbr:f", "L1", "L2", "CLOSE",
                "M2", "Lbr", "L1", "Lbl", "L2", "L1",
                "V3:ba:1"
                });
        // The ellipse run of general.rugOval, then two CS groups under ST.scC with offsets 0.5,0
        // and -0.5,1. I3:c:1 appears before a final C.b and in no other entry.
        commands.put("general.trashcan", new String[] { "#size=30,30", "#min=10,10", "#max=300,300", "#top=40", "#bottom=0", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0",
                "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                "M1", "Abr:3", "Atr:2", "Atl:4", "Abl:1",
                "ST.scC", "CS:23:0,0.5:0,0.5:0.5,0", "ST.r", "ST.d0", "C.b", "V3:ct:0", "V3:cb:0", "CS:23:0,0.5:0,0.5:-0.5,1", "ST.r", "ST.u0", "C.b", "I3:c:1", "C.b"
        });
        // The guymin fluorescent families from here on follow one rule. The trailing digit of each
        // key equals the number of main SL lines that use dash rather than solid. Here the one
        // line at y 0.5 is solid, so the digit is 0.
        labels.put("guymin.surfaceSingleMagnetic0", "Fluro");
        notes.put("guymin.surfaceSingleMagnetic0", "");
        // #widths=60,120 repeats the #min and #max widths, and #sizeKey names this entry's own
        // key. A copied entry must have its #sizeKey changed to match its new key. SLtl:bl and
        // SLtr:br draw the two ends, and each SL token ends with a style word and the number 3.
        commands.put("guymin.surfaceSingleMagnetic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceSingleMagnetic0", "SLtl:bl,solid,3",
                "SLtr:br,solid,3",
                "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceSingleElectronic0", "Fluro");
        notes.put("guymin.surfaceSingleElectronic0", "");
        // Adds #extend=20,0,1,14,0,0.5 and two SL strokes in the six-number form whose first
        // values are 5 and 20 and whose second-axis offsets are -14 and 14. These match the
        // #extend numbers, so the strokes reach into the extended region.
        commands.put("guymin.surfaceSingleElectronic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceSingleElectronic0", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceSingleMagnetic1", "Fluro");
        notes.put("guymin.surfaceSingleMagnetic1", "");
        // The single main line is dashed, which gives the trailing digit 1.
        commands.put("guymin.surfaceSingleMagnetic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceSingleMagnetic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3"
        });
        labels.put("guymin.surfaceSingleElectronic1", "Fluro");
        notes.put("guymin.surfaceSingleElectronic1", "");
        // The electronic strokes of the 0 variant plus a dashed main line, digit 1.
        commands.put("guymin.surfaceSingleElectronic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceSingleElectronic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3"
        });
        labels.put("guymin.surfaceDoubleMagnetic0", "Fluro");
        notes.put("guymin.surfaceDoubleMagnetic0", "");
        // Two main lines at y 0.3 and 0.7, symmetric about 0.5 (0.5 ± 0.2), both solid.
        commands.put("guymin.surfaceDoubleMagnetic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceDoubleMagnetic0", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,solid,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceDoubleElectronic0", "Fluro");
        notes.put("guymin.surfaceDoubleElectronic0", "");
        // The double solid lines plus the two electronic strokes taken from the single electronic
        // entry.
        commands.put("guymin.surfaceDoubleElectronic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceDoubleElectronic0", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.3", "V2:1,0.3", "SL1:2,solid,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceDoubleMagnetic1", "Fluro");
        notes.put("guymin.surfaceDoubleMagnetic1", "");
        // The line at 0.3 is dashed and the line at 0.7 is solid, one dash in all.
        commands.put("guymin.surfaceDoubleMagnetic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceDoubleMagnetic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceDoubleElectronic1", "Fluro");
        notes.put("guymin.surfaceDoubleElectronic1", "");
        // As the magnetic 1 double, with the electronic strokes placed before the main lines.
        commands.put("guymin.surfaceDoubleElectronic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceDoubleElectronic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceDoubleMagnetic2", "Fluro");
        notes.put("guymin.surfaceDoubleMagnetic2", "");
        // Both the 0.3 and 0.7 lines are dashed, so the digit is 2.
        commands.put("guymin.surfaceDoubleMagnetic2", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceDoubleMagnetic2", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,dash,3"
        });
        labels.put("guymin.surfaceDoubleElectronic2", "Fluro");
        notes.put("guymin.surfaceDoubleElectronic2", "");
        // Electronic strokes and two dashed main lines.
        commands.put("guymin.surfaceDoubleElectronic2", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceDoubleElectronic2", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,dash,3"
        });
        labels.put("guymin.surfaceTripleMagnetic0", "Fluro");
        notes.put("guymin.surfaceTripleMagnetic0", "");
        // Three main lines at 0.25, 0.5 and 0.75, evenly spaced 0.25 apart, all solid.
        commands.put("guymin.surfaceTripleMagnetic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceTripleMagnetic0", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleElectronic0", "Fluro");
        notes.put("guymin.surfaceTripleElectronic0", "");
        // Three solid lines plus the electronic strokes; an extra space after one comma does not
        // change the array.
        commands.put("guymin.surfaceTripleElectronic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceTripleElectronic0", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3",  "V1:0,0.25", "V2:1,0.25", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleMagnetic1", "Fluro");
        notes.put("guymin.surfaceTripleMagnetic1", "");
        // Only the 0.25 line is dashed.
        commands.put("guymin.surfaceTripleMagnetic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceTripleMagnetic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleElectronic1", "Fluro");
        notes.put("guymin.surfaceTripleElectronic1", "");
        // Electronic strokes with only the 0.25 line dashed.
        commands.put("guymin.surfaceTripleElectronic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceTripleElectronic1", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3",  "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleMagnetic2", "Fluro");
        notes.put("guymin.surfaceTripleMagnetic2", "");
        // The 0.25 and 0.5 lines are dashed and 0.75 stays solid.
        commands.put("guymin.surfaceTripleMagnetic2", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceTripleMagnetic2", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleElectronic2", "Fluro");
        notes.put("guymin.surfaceTripleElectronic2", "");
        // Electronic strokes with the 0.25 and 0.5 lines dashed.
        commands.put("guymin.surfaceTripleElectronic2", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceTripleElectronic2", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3",  "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.surfaceTripleMagnetic3", "Fluro");
        notes.put("guymin.surfaceTripleMagnetic3", "");
        // All three main lines are dashed, the highest digit in the triple group.
        commands.put("guymin.surfaceTripleMagnetic3", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.surfaceTripleMagnetic3", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,dash,3"
        });
        labels.put("guymin.surfaceTripleElectronic3", "Fluro");
        notes.put("guymin.surfaceTripleElectronic3", "");
        // Electronic strokes with all three main lines dashed.
        commands.put("guymin.surfaceTripleElectronic3", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.surfaceTripleElectronic3", "SLtl:bl,solid,3",
                        "SLtr:br,solid,3",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3",  "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,dash,3"
        });
        labels.put("guymin.recessedSingleMagnetic0", "Fluro");
        notes.put("guymin.recessedSingleMagnetic0", "");
        // The recessed entries replace the two SL end lines with the closed rectangle pair and
        // CLOSE, and keep the same #widths and #sizeKey rules as the surface entries.
        commands.put("guymin.recessedSingleMagnetic0", new String[] {"#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedSingleMagnetic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3"
                });
        labels.put("guymin.recessedSingleElectronic0", "Fluro");
        notes.put("guymin.recessedSingleElectronic0", "");
        // Rectangle pair, the two electronic strokes, and a solid main line.
        commands.put("guymin.recessedSingleElectronic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedSingleElectronic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedSingleMagnetic1", "Fluro");
        notes.put("guymin.recessedSingleMagnetic1", "");
        // The main line is dashed, digit 1.
        commands.put("guymin.recessedSingleMagnetic1", new String[] {"#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedSingleMagnetic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3"
                });
        labels.put("guymin.recessedSingleElectronic1", "Fluro");
        notes.put("guymin.recessedSingleElectronic1", "");
        // Electronic strokes with a dashed main line.
        commands.put("guymin.recessedSingleElectronic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,30", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedSingleElectronic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3"
        });
        labels.put("guymin.recessedDoubleMagnetic0", "Fluro");
        notes.put("guymin.recessedDoubleMagnetic0", "");
        // Unlike the surface doubles, #max=120,60 with #heights=30,60, so #heights repeats the
        // #min and #max heights just as #widths repeats the widths.
        commands.put("guymin.recessedDoubleMagnetic0", new String[] {"#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedDoubleMagnetic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,solid,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
                });
        labels.put("guymin.recessedDoubleElectronic0", "Fluro");
        notes.put("guymin.recessedDoubleElectronic0", "");
        // As recessedDoubleMagnetic0, but the electronic strokes come after the main lines, so
        // token order within these families is not fixed.
        commands.put("guymin.recessedDoubleElectronic0", new String[] { "#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedDoubleElectronic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,solid,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedDoubleMagnetic1", "Fluro");
        notes.put("guymin.recessedDoubleMagnetic1", "");
        // The 0.3 line is dashed and the 0.7 line is solid.
        commands.put("guymin.recessedDoubleMagnetic1", new String[] {"#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedDoubleMagnetic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3"
                });
        labels.put("guymin.recessedDoubleElectronic1", "Fluro");
        notes.put("guymin.recessedDoubleElectronic1", "");
        // The 0.3 line is dashed, followed by the electronic strokes.
        commands.put("guymin.recessedDoubleElectronic1", new String[] { "#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedDoubleElectronic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedDoubleMagnetic2", "Fluro");
        notes.put("guymin.recessedDoubleMagnetic2", "");
        // Both double lines are dashed.
        commands.put("guymin.recessedDoubleMagnetic2", new String[] {"#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedDoubleMagnetic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,dash,3"
                });
        labels.put("guymin.recessedDoubleElectronic2", "Fluro");
        notes.put("guymin.recessedDoubleElectronic2", "");
        // Both lines are dashed, plus the electronic strokes.
        commands.put("guymin.recessedDoubleElectronic2", new String[] { "#size=60,30", "#min=60,30", "#max=120,60", "#widths=60,120", "#heights=30,60", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedDoubleElectronic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.3", "V2:1,0.3", "SL1:2,dash,3", "V1:0,0.7", "V2:1,0.7", "SL1:2,dash,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleMagnetic0", "Fluro");
        notes.put("guymin.recessedTripleMagnetic0", "");
        // #size and #min are 60,60 and #max is 120,60, so only the width can vary. There is no
        // #heights token, unlike the recessed doubles.
        commands.put("guymin.recessedTripleMagnetic0", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedTripleMagnetic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleElectronic0", "Fluro");
        notes.put("guymin.recessedTripleElectronic0", "");
        // Three solid lines, then the electronic strokes.
        commands.put("guymin.recessedTripleElectronic0", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedTripleElectronic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,solid,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleMagnetic1", "Fluro");
        notes.put("guymin.recessedTripleMagnetic1", "");
        // Only the 0.25 line is dashed.
        commands.put("guymin.recessedTripleMagnetic1", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedTripleMagnetic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleElectronic1", "Fluro");
        notes.put("guymin.recessedTripleElectronic1", "");
        // One dashed line with the electronic strokes.
        commands.put("guymin.recessedTripleElectronic1", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedTripleElectronic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleMagnetic2", "Fluro");
        notes.put("guymin.recessedTripleMagnetic2", "");
        // The 0.25 and 0.5 lines are dashed.
        commands.put("guymin.recessedTripleMagnetic2", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedTripleMagnetic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleElectronic2", "Fluro");
        notes.put("guymin.recessedTripleElectronic2", "");
        // Two dashed lines with the electronic strokes.
        commands.put("guymin.recessedTripleElectronic2", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedTripleElectronic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedTripleMagnetic3", "Fluro");
        notes.put("guymin.recessedTripleMagnetic3", "");
        // All three lines are dashed.
        commands.put("guymin.recessedTripleMagnetic3", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedTripleMagnetic3", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,dash,3"
        });
        labels.put("guymin.recessedTripleElectronic3", "Fluro");
        notes.put("guymin.recessedTripleElectronic3", "");
        // Three dashed lines with the electronic strokes.
        commands.put("guymin.recessedTripleElectronic3", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedTripleElectronic3", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.25", "V2:1,0.25", "SL1:2,dash,3", "V1:0,0.5", "V2:1,0.5", "SL1:2,dash,3", "V1:0,0.75", "V2:1,0.75", "SL1:2,dash,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadMagnetic0", "Fluro");
        notes.put("guymin.recessedQuadMagnetic0", "");
        // Four lines at 0.17, 0.39, 0.61 and 0.83, spaced 0.22 apart and symmetric about 0.5
        // (0.17+0.83 = 0.39+0.61 = 1).
        commands.put("guymin.recessedQuadMagnetic0", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedQuadMagnetic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,solid,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,solid,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadElectronic0", "Fluro");
        notes.put("guymin.recessedQuadElectronic0", "");
        // Four solid lines plus the electronic strokes.
        commands.put("guymin.recessedQuadElectronic0", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedQuadElectronic0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,solid,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,solid,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadMagnetic1", "Fluro");
        notes.put("guymin.recessedQuadMagnetic1", "");
        // Only the 0.17 line is dashed.
        commands.put("guymin.recessedQuadMagnetic1", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedQuadMagnetic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,solid,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadElectronic1", "Fluro");
        notes.put("guymin.recessedQuadElectronic1", "");
        // One dashed line with the electronic strokes.
        commands.put("guymin.recessedQuadElectronic1", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedQuadElectronic1", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,solid,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadMagnetic2", "Fluro");
        notes.put("guymin.recessedQuadMagnetic2", "");
        // The 0.17 and 0.39 lines are dashed.
        commands.put("guymin.recessedQuadMagnetic2", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedQuadMagnetic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadElectronic2", "Fluro");
        notes.put("guymin.recessedQuadElectronic2", "");
        // Two dashed lines with the electronic strokes.
        commands.put("guymin.recessedQuadElectronic2", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedQuadElectronic2", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,solid,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadMagnetic3", "Fluro");
        notes.put("guymin.recessedQuadMagnetic3", "");
        // Three dashed lines; 0.83 stays solid.
        commands.put("guymin.recessedQuadMagnetic3", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedQuadMagnetic3", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,dash,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadElectronic3", "Fluro");
        notes.put("guymin.recessedQuadElectronic3", "");
        // Three dashed lines with the electronic strokes.
        commands.put("guymin.recessedQuadElectronic3", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedQuadElectronic3", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,dash,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,solid,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.recessedQuadMagnetic4", "Fluro");
        notes.put("guymin.recessedQuadMagnetic4", "");
        // All four lines are dashed, the largest digit in these families.
        commands.put("guymin.recessedQuadMagnetic4", new String[] {"#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#sizeKey=guymin.recessedQuadMagnetic4", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,dash,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,dash,3"
        });
        labels.put("guymin.recessedQuadElectronic4", "Fluro");
        notes.put("guymin.recessedQuadElectronic4", "");
        // Four dashed lines with the electronic strokes.
        commands.put("guymin.recessedQuadElectronic4", new String[] { "#size=60,60", "#min=60,60", "#max=120,60", "#widths=60,120", "#top=250", "#bottom=240", "#extend=20,0,1,14,0,0.5", "#sizeKey=guymin.recessedQuadElectronic4", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE",
                "V1:0,0.17", "V2:1,0.17", "SL1:2,dash,3", "V1:0,0.39", "V2:1,0.39", "SL1:2,dash,3", "V1:0,0.61", "V2:1,0.61", "SL1:2,dash,3", "V1:0,0.83", "V2:1,0.83", "SL1:2,dash,3", "V1:5,0,1,-14,0,0.5", "V2:20,0,1,14,0,0.5", "SL1:2,solid,3", "V1:20,0,1,-14,0,0.5", "V2:5,0,1,14,0,0.5", "SL1:2,solid,3"
        });

        // #extend here is 0,0,3,0,0,0.5, a smaller reach than the fluorescent 20,0,1,14,0,0.5. The
        // circle pair spans the box.
        labels.put("guymin.downlight0", "DL");
        commands.put("guymin.downlight0", new String[] { "#ratio=1", "#size=12", "#min=10", "#max=50", "#top=250", "#bottom=240", "#extend=0,0,3,0,0,0.5", "#sizeKey=guymin.downlight0", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2"
        });
        labels.put("guymin.downlight1", "DL out");
        // Only the circle with the :f suffix, and no bare outline, so the tokens differ from
        // guymin.downlight0 in more than color.
        commands.put("guymin.downlight1", new String[] { "#ratio=1", "#size=12", "#min=10", "#max=50", "#top=250", "#bottom=240", "#extend=0,0,3,0,0,0.5", "#sizeKey=guymin.downlight1", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f"
        });

        labels.put("guymin.highbaylight0", "HB");
        // Circle pair plus SL2:3, a solid line from the right point 1,0.5 to the left point 0,0.5.
        commands.put("guymin.highbaylight0", new String[] {"#ratio=1", "#size=40", "#min=40", "#max=120", "#top=250", "#bottom=240", "#extend=0,0,3,0,0,0.5", "#sizeKey=guymin.highbaylight0", "V1:0.5,0.5", "V2:1,0.5", "V3:0,0.5", "CI2:1:2:f0", "CI2:1:2", "SL2:3,solid,3"
        });
        labels.put("guymin.highbaylight1", "HB out");
        // Same tokens as guymin.highbaylight0 with COL:848484 placed before the V tokens.
        commands.put("guymin.highbaylight1", new String[] {"#ratio=1", "#size=40", "#min=40", "#max=120", "#top=250", "#bottom=240", "#extend=0,0,3,0,0,0.5", "#sizeKey=guymin.highbaylight1", "COL:848484", "V1:0.5,0.5", "V2:1,0.5", "V3:0,0.5", "CI2:1:2:f0", "CI2:1:2", "SL2:3,solid,3"
        });
        labels.put("guymin.otherlight", "Undesignated light");
        // Square box pair with T0 text ?, at 0.4, 0.5 and 0.5.
        commands.put("guymin.otherlight", new String[] {
                "#ratio=1", "#size=20", "#min=10", "#max=50", "#sizeKey=guymin.otherlight", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:?:0.4:0.5:0.5"
        });
        labels.put("guymin.acOutlet0", "Air conditioner outlet");
        // Square box pair with two full-width SL lines through the center, one horizontal and one
        // vertical.
        commands.put("guymin.acOutlet0", new String[] {"#ratio=1", "#size=40", "#min=30", "#max=100", "#sizeKey=guymin.acOutlet0", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "V1:0,0.5", "V2:1,0.5", "SL1:2,solid,3", "V1:0.5,0", "V2:0.5,1", "SL1:2,solid,3"
        });
        labels.put("guymin.acOutlet1", "Air conditioner outlet");
        // #ratio=0.3666 and a narrow #max of 44 against #min 30. The box covers x 0 to 0.4 and y
        // 0.12 to 0.88. Five SL strokes fan right from x about 0.52, their ends forming pairs that
        // sum to 1 in y (0.02/0.98, 0.26/0.74) around the 0.5 stroke.
        commands.put("guymin.acOutlet1", new String[] {"#ratio=0.3666", "#size=40", "#min=30", "#max=44", "#sizeKey=guymin.acOutlet1", "#top=250", "#bottom=240",
                                "V1:0,0.12", "V2:0.4,0.12", "V3:0.4,0.88", "V4:0,0.88", "R1:2:3:4:f0", "R1:2:3:4", "CLOSE",
                                "V1:0.52,0.14", "V2:0.87,0.02", "SL1:2,solid,3", "V1:0.52,0.86", "V2:0.87,0.98", "SL1:2,solid,3",
                                "V1:0.53,0.31", "V2:0.95,0.26", "SL1:2,solid,3", "V1:0.53,0.69", "V2:0.95,0.74", "SL1:2,solid,3",
                                "V1:0.54,0.5", "V2:1,0.5", "SL1:2,solid,3"
        });
        labels.put("guymin.luxReading", "Lux reading");
        // Four dashed SL sides (tl to tr, bl to br, bl to tl, br to tr) and no fill pass.
        commands.put("guymin.luxReading", new String[] {
                "#size=120,60", "#min=10,10", "#max=300,300", "#sizeKey=guymin.luxReading", "#top=250", "#bottom=240", "SLtl:tr,dash,3", "SLbl:br,dash,3", "SLbl:tl,dash,3", "SLbr:tr,dash,3"
        });
        labels.put("guymin.cd", "CD");
        // Box pair with T0 text CD, the same tokens as guymin.nd apart from the text.
        commands.put("guymin.cd", new String[] {
                "#ratio=1.2", "#size=20", "#min=10", "#max=50", "#sizeKey=guymin.cd", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:CD:0.7:0.5:0.5"
        });
        labels.put("guymin.nd", "ND");
        // Box pair with T0 text ND.
        commands.put("guymin.nd", new String[] {
                "#ratio=1.2", "#size=20", "#min=10", "#max=50", "#sizeKey=guymin.nd", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:ND:0.7:0.5:0.5"
        });
        labels.put("guymin.sl0", "SL");
        // #notRotatable sits among the settings. a=0.14645 and b=0.85355 sum to 1 and lie 0.35355
        // from 0.5, and 0.35355×√2 ≈ 0.5, the radius set by V2 at 1,0.5. So both SL diagonals end
        // on the circle.
        commands.put("guymin.sl0", new String[] { "#ratio=1", "#size=20", "#min=15", "#max=30", "#notRotatable", "#top=250", "#bottom=240", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2",
                                "a=0.14645", "b=0.85355", "V1:a,a", "V2:b,b", "SL1:2,solid,2", "V1:a,b", "V2:b,a", "SL1:2,solid,2"
        });
        labels.put("guymin.slOut0", "SL Out");
        // The same tokens as guymin.sl0 with COL:848484 inserted before the V tokens.
        commands.put("guymin.slOut0", new String[] { "#ratio=1", "#size=20", "#min=15", "#max=30", "#notRotatable", "#top=250", "#bottom=240", "COL:848484", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2",
                        "a=0.14645", "b=0.85355", "V1:a,a", "V2:b,b", "SL1:2,solid,2", "V1:a,b", "V2:b,a", "SL1:2,solid,2"
        });
        labels.put("guymin.sl1", "SL");
        // #ratio=1.6 box pair with two vertical SL lines at a=0.35 and b=0.65, symmetric about
        // 0.5. There is no #notRotatable here, unlike guymin.sl0.
        commands.put("guymin.sl1", new String[] { "#ratio=1.6", "#size=20", "#min=15", "#max=30", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                        "a=0.35", "b=0.65", "V1:a,0", "V2:a,1", "SL1:2,solid,2", "V1:b,0", "V2:b,1", "SL1:2,solid,2"
        });
        labels.put("guymin.slOut1", "SL Out");
        // guymin.sl1 with COL:848484 before the box.
        commands.put("guymin.slOut1", new String[] { "#ratio=1.6", "#size=20", "#min=15", "#max=30", "#top=250", "#bottom=240", "COL:848484", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                        "a=0.35", "b=0.65", "V1:a,0", "V2:a,1", "SL1:2,solid,2", "V1:b,0", "V2:b,1", "SL1:2,solid,2"
        });

        labels.put("helitech.phoneLine", "Phone Line");
        // 15.24 = 6 × 2.54. #top=250 and #bottom=249 differ by 1 in every helitech entry. STR:m:1
        // sits between the :f0 circle and the bare circle. The last T0 field e5b15f is six hex
        // digits.
        commands.put("helitech.phoneLine", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "STR:m:1", "CI2:1:2", "T0:P:0.7:0.55:0.5:e5b15f"
        });

        labels.put("helitech.waterLine", "Water Line");
        // COL:1dafec comes first, and there is only the :f0 circle with no bare copy. The T0 text
        // W ends with ffffff.
        commands.put("helitech.waterLine", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "COL:1dafec", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "T0:W:0.55:0.5:0.5:ffffff"
        });

        labels.put("helitech.electric", "Electric");
        // Same form as helitech.waterLine, with COL:ea212d and text E.
        commands.put("helitech.electric", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "COL:ea212d", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "T0:E:0.55:0.5:0.5:ffffff"
        });

        labels.put("helitech.sewer", "Sewer");
        // Same form as helitech.phoneLine, with text SL and T0 color 009900.
        commands.put("helitech.sewer", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f0", "STR:m:1", "CI2:1:2", "T0:SL:0.5:0.5:0.5:009900"
        });

        labels.put("helitech.resistancePier", "Resistance Pier");
        // 22.86 = 9 × 2.54. CP:0:7 and COL:de2830 come first. The ellipse run follows with M1:f1,
        // then STR:m:1 and the run again with M1:0 instead of a bare M1, each ending in CLOSE.
        commands.put("helitech.resistancePier", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "M1:0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:RP:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.helicalPier", "Helical Pier");
        // helitech.resistancePier with the T0 text HP.
        commands.put("helitech.helicalPier", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "M1:0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",  "T0:HP:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.duraGrip", "Dura-Grip");
        // helitech.resistancePier with the T0 text DG.
        commands.put("helitech.duraGrip", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "M1:0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:DG:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.duraGripC", "Dura-Grip w/C-Channel");
        // A rectangle version: Rbl:br:tr:tl:f1, STR:m:1, then the same corners with a :0 suffix
        // and CLOSE, with text DG.
        commands.put("helitech.duraGripC", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "Rbl:br:tr:tl:f1", "STR:m:1", "Rbl:br:tr:tl:0", "CLOSE", "T0:DG:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.helicalPierWA", "Helical Pier w/Wall Anchor");
        // The ellipse form with text WA.
        commands.put("helitech.helicalPierWA", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "M1:0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:WA:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.wallAnchorC", "Wall Anchor w/C-Channel");
        // The rectangle form of helitech.duraGripC with text WA.
        commands.put("helitech.wallAnchorC", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "Rbl:br:tr:tl:f1", "STR:m:1", "Rbl:br:tr:tl:0", "CLOSE", "T0:WA:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.carbonBond", "Carbon Bond");
        // The ellipse form with text CB.
        commands.put("helitech.carbonBond", new String[] {
                "#ratio=1.5", "#size=22.86", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "M1:0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:CB:0.5:0.5:0.5:000000"
        });

        labels.put("helitech.carbonBondCI", "Carbon Bond w/Crack Injection");
        // #right, #left, #top and #bottom appear mid-array as bare markers without '='. The same
        // words serve as #top=250 and #bottom=249 settings at the front, so the two uses differ
        // only by the '='. The SL tokens here take five fields ending in a color. The trailing
        // comma before the closing brace is legal Java and adds no element.
        commands.put("helitech.carbonBondCI", new String[] {
                "#ratio=0.68", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:1", "V1:0.4,0.2", "M1", "V1:0.7,0.4", "L1", "V1:0.4,0.6", "L1", "V1:0.7,0.8", "L1",
                        "#right", "V1:0.85,0.15", "V2:1,0.47", "SL1:2,1,solid,1,cd7567", "V1:0.85,0.85", "V2:1,0.53", "SL1:2,1,solid,1,cd7567",
                        "#left", "V1:0.15,0.15", "V2:0,0.47", "SL1:2,1,solid,1,fde05e", "V1:0.15,0.85", "V2:0,0.53", "SL1:2,1,solid,1,fde05e",
                        "#top", "V1:0.2,0.1", "V2:0.51,0", "SL1:2,1,solid,1,fcd164", "V1:0.8,0.1", "V2:0.5,0", "SL1:2,1,solid,1,f8b378",
                        "#bottom", "V1:0.2,0.9", "V2:0.51,1", "SL1:2,1,solid,1,fcd164", "V1:0.8,0.9", "V2:0.5,1", "SL1:2,1,solid,1,f8b378",
                }
        );

        labels.put("helitech.crackInjection", "Crack Injection");
        // Same marker layout as helitech.carbonBondCI, but CP:0:7 and COL:f63340 come after the
        // outline rather than first. Each marked pair is drawn as V1, V2, M1:0 and L2 instead of
        // SL.
        commands.put("helitech.crackInjection", new String[] {
                        "#ratio=0.68", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "CP:0:7", "COL:f63340", "STR:m:1", "V1:0.4,0.2", "M1", "V1:0.7,0.4", "L1", "V1:0.4,0.6", "L1", "V1:0.7,0.8", "L1",
                        "#right", "V1:0.85,0.15", "V2:1,0.47", "M1:0", "L2", "V1:0.85,0.85", "V2:1,0.53", "M1:0", "L2",
                        "#left", "V1:0.15,0.15", "V2:0,0.47", "M1:0", "L2", "V1:0.15,0.85", "V2:0,0.53", "M1:0", "L2",
                        "#top", "V1:0.2,0.1", "V2:0.51,0", "M1:0", "L2", "V1:0.8,0.1", "V2:0.5,0", "M1:0", "L2",
                        "#bottom", "V1:0.2,0.9", "V2:0.51,1", "M1:0", "L2", "V1:0.8,0.9", "V2:0.5,1", "M1:0", "L2",
                }
        );

        labels.put("helitech.concretePad", "Concrete Pad");
        // COL carries two hex colors separated by a comma, unlike the single-color entries.
        commands.put("helitech.concretePad", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340,c0c0c0", "Rbl:br:tr:tl:f1", "STR:m:1", "Rbl:br:tr:tl:0", "CLOSE",
                }
        );

        labels.put("helitech.steelPost", "Steel Post");
        // 5.08 = 2 × 2.54, the smallest helitech size. A single circle with the :f suffix.
        commands.put("helitech.steelPost", new String[] {
                "#ratio=1", "#size=5.08", "#min=5", "#max=500", "#top=250", "#bottom=249", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f"
        });

        labels.put("helitech.concreteBellPost", "Concrete Bell Post");
        // V1 is 0.5,0, and M1:f1, Lbr, Lbl, CLOSE forms a triangle. It is repeated after STR:m:1
        // with M1:0.
        commands.put("helitech.concreteBellPost", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340,c0c0c0",
                "V1:0.5,0", "M1:f1", "Lbr", "Lbl", "CLOSE",
                "STR:m:1", "M1:0", "Lbr", "Lbl", "CLOSE",
        });

        labels.put("helitech.woodBeam", "Wood Beam");
        // The second #min and #max values are both 10.16, so only the first can change. 101.6 = 40
        // × 2.54 and 10.16 = 4 × 2.54. STR:m:2 here replaces the m:1 of smaller helitech entries.
        commands.put("helitech.woodBeam", new String[] {
                "#size=101.6,10.16", "#min=10.16,10.16", "#max=1000,10.16", "#top=250", "#bottom=249", "CP:0:7", "COL:c61a10,cf9427", "Rbl:br:tr:tl:f1", "STR:m:2", "Rbl:br:tr:tl:0", "CLOSE",
                }
        );

        labels.put("helitech.steelBeam", "Steel Beam");
        // helitech.woodBeam with a second COL color of ce99ff instead of cf9427.
        commands.put("helitech.steelBeam", new String[] {
                "#size=101.6,10.16", "#min=10.16,10.16", "#max=1000,10.16", "#top=250", "#bottom=249", "CP:0:7", "COL:c61a10,ce99ff", "Rbl:br:tr:tl:f1", "STR:m:2", "Rbl:br:tr:tl:0", "CLOSE",
                }
        );

        labels.put("helitech.grateDrain", "Grate Drain");
        // #size, #min and #max are all 91.44 (36 × 2.54), so the size is fixed. With #ratio=6 the
        // other side is 91.44/6 = 15.24. After STR:s:1, nine verticals sit at 0.1 to 0.9 in steps
        // of 0.1.
        commands.put("helitech.grateDrain", new String[] {
                "#ratio=6", "#size=91.44", "#min=91.44", "#max=91.44", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "Rbl:br:tr:tl:f1", "STR:m:1", "Rbl:br:tr:tl:0", "CLOSE",
                "STR:s:1", "V1:0.1,0", "V2:0.1,1", "M1", "L2", "V1:0.2,0", "V2:0.2,1", "M1", "L2", "V1:0.3,0", "V2:0.3,1", "M1", "L2", "V1:0.4,0", "V2:0.4,1", "M1", "L2", "V1:0.5,0", "V2:0.5,1", "M1", "L2",
                "V1:0.6,0", "V2:0.6,1", "M1", "L2", "V1:0.7,0", "V2:0.7,1", "M1", "L2", "V1:0.8,0", "V2:0.8,1", "M1", "L2", "V1:0.9,0", "V2:0.9,1", "M1", "L2",
                }
        );

        labels.put("helitech.yardBasin", "Yard Basin");
        // Rectangle in the two-color COL form with f63340 and 9aca27.
        commands.put("helitech.yardBasin", new String[] {
                "#ratio=1", "#size=15.24", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340,9aca27", "Rbl:br:tr:tl:f1", "STR:m:1", "Rbl:br:tr:tl:0", "CLOSE",
                }
        );

        labels.put("helitech.windowWellIDN", "Window Well - Install Drain Only");
        // 60.96 = 24 × 2.54, and with #ratio=1.333333 the other side is about 45.72 (18 × 2.54).
        // The two A tokens arc over the top through V2 at 0.5,0. The inner circle ends with :0 and
        // the center 0.5,0.5 reaches 0.65,0.5, a radius of 0.15.
        commands.put("helitech.windowWellIDN", new String[] {
                "#ratio=1.333333", "#size=60.96", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340",
                "V1:1,0.5", "V2:0.5,0", "V3:0,0.5", "M1:f1", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                "STR:m:1", "M1", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                "V1:0.5,0.5", "V2:0.65,0.5", "CI2:1:2:0"
                }
        );

        labels.put("helitech.windowWellD", "Window Well w/ Drain");
        // The same well shape in two colors, with STR:m:2 before the inner circle.
        commands.put("helitech.windowWellD", new String[] {
                "#ratio=1.333333", "#size=60.96", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340,ceffff",
                "V1:1,0.5", "V2:0.5,0", "V3:0,0.5", "M1:f1", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                "STR:m:1", "M1:0", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                "STR:m:2", "V1:0.5,0.5", "V2:0.65,0.5", "CI2:1:2:0"
                }
        );

        labels.put("helitech.windowWellND", "Window Well w/out Drain");
        // helitech.windowWellD without the inner circle, ending after the second CLOSE and a
        // trailing comma.
        commands.put("helitech.windowWellND", new String[] {
                "#ratio=1.333333", "#size=60.96", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340,ceffff",
                "V1:1,0.5", "V2:0.5,0", "V3:0,0.5", "M1:f1", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                "STR:m:1", "M1:0", "Atr:2", "Atl:3", "Lbl", "Lbr", "CLOSE",
                }
        );

        labels.put("helitech.hydrabreezeDeh", "Hydrabreeze Dehumidifier");
        // #ratio=0.5 box with two texts, H at 0.3 and B at 0.7, the third field of each T token.
        commands.put("helitech.hydrabreezeDeh", new String[] {
                "#ratio=0.5", "#size=30.48", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:376bfb",
                "Rbl:br:tr:tl:f1", "STR:m:2", "Rbl:br:tr:tl:0", "CLOSE",
                "T0:H:0.3:0.5:0.3:000000", "T1:B:0.3:0.5:0.7:000000"
                }
        );

        labels.put("helitech.egreesWindow", "Egrees Window");
        // #ratio=2 box with STR:m:2 and a center cross drawn after STR:m:1.
        commands.put("helitech.egreesWindow", new String[] {
                "#ratio=2", "#size=60.96", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:f63340",
                "Rbl:br:tr:tl:f1", "STR:m:2", "Rbl:br:tr:tl:0", "CLOSE",
                "STR:m:1", "V1:0.5,0", "V2:0.5,1", "M1", "L2", "V1:0,0.5", "V2:1,0.5", "M1", "L2",
                }
        );

        labels.put("helitech.streetCreepBuffer", "Street Creep Buffer");
        commands.put("helitech.streetCreepBuffer", new String[] {
                        "#size=101.6,10.16", "#min=10.16,10.16", "#max=1000,10.16", "#top=250", "#bottom=249", "COL:f4a856", "Rbl:br:tr:tl:f0", "STR:m:2", "Rbl:br:tr:tl", "CLOSE"
                }
        );

        labels.put("helitech.excavation", "Excavation");
        commands.put("helitech.excavation", new String[] {
                        "#size=91.44,30.48", "#min=10,10", "#max=5000,5000", "#top=250", "#bottom=249", "COL:fffed4", "Rbl:br:tr:tl:f0",
                        "SLtl:tr,6,dash,-1", "SLtr:br,6,dash,-1", "SLbr:bl,6,dash,-1", "SLbl:tl,6,dash,-1",
                }
        );

        labels.put("helitech.tree", "Tree");
        // After M1:f0 at 0.12,0.3 come thirteen SM1 points, the last back at 0.12,0.3, then SMC
        // and CLOSE. Moving the first point without also moving the last leaves a gap.
        commands.put("helitech.tree", new String[] {
                "#ratio=1", "#size=30.48,30.48", "#min=10,10", "#max=500,500", "#top=250", "#bottom=249", "COL:0f7f12",
                "V1:0.12,0.3", "M1:f0",
                "V1:0.2,0.15", "SM1", "V1:0.3,0.05", "SM1", "V1:0.45,0.02", "SM1", "V1:0.65,0.12", "SM1",
                "V1:0.85,0.2", "SM1", "V1:0.96,0.5", "SM1", "V1:0.77,0.9", "SM1", "V1:0.5,0.95", "SM1", "V1:0.44,0.9", "SM1",
                "V1:0.33,0.9", "SM1", "V1:0.17,0.8", "SM1", "V1:0.02,0.6", "SM1", "V1:0.12,0.3", "SM1", "SMC",
                "CLOSE",
                }
        );

        labels.put("helitech.shrub", "Shrub");
        // Starts at 0,0.44 and runs twelve SM1 points ending at 0,0.5, then SMC and CLOSE.
        commands.put("helitech.shrub", new String[] {
                "#size=30.48,15.24", "#min=10,10", "#max=500,500", "#top=250", "#bottom=249", "COL:0f7f12",
                "V1:0,0.44", "M1:f0",
                "V1:0.3,0.2", "SM1", "V1:0.7,0.24", "SM1", "V1:0.8,0.1", "SM1", "V1:0.93,0.1", "SM1", "V1:0.96,0.3", "SM1",
                "V1:1,0.4", "SM1", "V1:0.9,0.6", "SM1", "V1:0.6,0.9", "SM1", "V1:0.5,0.8", "SM1", "V1:0.3,0.75", "SM1",
                "V1:0.1,0.65", "SM1", "V1:0,0.5", "SM1", "SMC",
                "CLOSE",
                }
        );

        labels.put("helitech.pool", "Pool");
        // 609.6 = 240 × 2.54 and 304.8 = 120 × 2.54. The ellipse run is drawn once with :f0 and
        // once after STR:m:10 with M1:1. T0 Pool uses the second COL color 053565.
        commands.put("helitech.pool", new String[] {
                        "#size=609.6,304.8", "#min=50,50", "#max=5000,5000", "#top=250", "#bottom=249", "COL:9eacfb,053565",
                        "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:10", "M1:1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:Pool:0.2:0.5:0.5:053565"
                }
        );

        labels.put("helitech.spa", "Spa");
        // 243.84 = 96 × 2.54. Same form as helitech.pool with STR:m:8 and text Spa.
        commands.put("helitech.spa", new String[] {
                        "#size=243.84,243.84", "#min=50,50", "#max=5000,5000", "#top=250", "#bottom=249", "COL:9eacfb,053565",
                        "V1:0,0.5,0,1", "V2:0,0.5,0,0", "V3:0,1,0,0.5", "V4:0,0,0,0.5", "M1:f0", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE",
                        "STR:m:8", "M1:1", "Abr:3", "Atr:2", "Atl:4", "Abl:1", "CLOSE", "T0:Spa:0.2:0.5:0.5:053565"
                }
        );

        labels.put("helitech.sumpPump", "Sump Pump");
        // 45.72 = 18 × 2.54. Circle with :f1, STR:m:2, and a bare :0 circle with text S.
        commands.put("helitech.sumpPump", new String[] {
                "#ratio=1", "#size=45.72", "#min=5", "#max=500", "#top=250", "#bottom=249", "CP:0:7", "COL:de2830", "V1:0.5,0.5", "V2:0.5,0", "CI2:1:2:f1", "STR:m:2", "CI2:1:2:0", "T0:S:0.7:0.5:0.5:000000"
        });

        labels.put("mediapointti.electricDevice", "Electric device");
        // Box pair, then a zigzag from tr through 0.3,0.5 and 0.7,0.5 to bl.
        commands.put("mediapointti.electricDevice", new String[] {
                "#ratio=1", "#size=50", "#min=10", "#max=1000", "#top=250", "#bottom=240", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                "Mtr", "V1:0.3,0.5", "L1", "V2:0.7,0.5", "L2", "Lbl"
        });

        labels.put("mediapointti.electricDevice2", "Electric device 2");
        // Each side is cut at 0.2, 0.4, 0.6 and 0.8 with alternating L and M tokens, so three of
        // its five pieces are drawn. The zigzag of mediapointti.electricDevice follows.
        commands.put("mediapointti.electricDevice2", new String[] {
                "#ratio=1", "#size=50", "#min=10", "#max=1000", "#top=250", "#bottom=240", "Mtr", "V1:1,0.2", "L1", "V1:1,0.4", "M1:", "V1:1,0.6", "L1", "V1:1,0.8", "M1", "Lbr",
                "V1:0.8,1", "L1", "V1:0.6,1", "M1", "V1:0.4,1", "L1", "V1:0.2,1", "M1", "Lbl",
                "V1:0,0.8", "L1", "V1:0,0.6", "M1", "V1:0,0.4", "L1", "V1:0,0.2", "M1", "Ltl",
                "V1:0.2,0", "L1", "V1:0.4,0", "M1", "V1:0.6,0", "L1", "V1:0.8,0", "M1", "Ltr", "Mtr", "V1:0.3,0.5", "L1", "V2:0.7,0.5", "L2", "Lbl"
        });

        labels.put("mediapointti.electricDevice3", "Electric device 3");
        // The zigzag ends at 0.823,0.118 and 0.177,0.882, which sum to 1 pairwise. The offset
        // 0.323,-0.382 from center gives √(0.1043+0.1459) ≈ 0.5, the circle's radius, so both ends
        // lie on it.
        commands.put("mediapointti.electricDevice3", new String[] {
                "#ratio=1", "#size=50", "#min=10", "#max=1000", "#top=250", "#bottom=240", "V1:0.5,0.5", "V2:0.5,1", "CI2:1:2:f0", "CI2:1:2",
                "V1:0.823,0.118", "M1", "V1:0.3,0.5", "L1", "V2:0.7,0.5", "L2", "V1:0.177,0.882", "L1"
        });

        labels.put("mediapointti.sauna", "Sauna");
        // Eight horizontal lines at k × 0.111 for k = 1 to 8 cut the height into nine bands of
        // about 0.111. #bottom=0 and #top=250 span the full height.
        commands.put("mediapointti.sauna", new String[] {
                "#size=50,200", "#min=10,10", "#max=1000,1000", "#top=250", "#bottom=0", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE",
                "V1:0,0.111", "V2:1,0.111", "M1", "L2",
                "V1:0,0.222", "V2:1,0.222", "M1", "L2",
                "V1:0,0.333", "V2:1,0.333", "M1", "L2",
                "V1:0,0.444", "V2:1,0.444", "M1", "L2",
                "V1:0,0.555", "V2:1,0.555", "M1", "L2",
                "V1:0,0.666", "V2:1,0.666", "M1", "L2",
                "V1:0,0.777", "V2:1,0.777", "M1", "L2",
                "V1:0,0.888", "V2:1,0.888", "M1", "L2",
        });

        labels.put("mediapointti.shower", "Shower");
        // #ratio=0.57 box split at x 0.18. The bar from 0.18 to 0.6 runs between y 0.45 and 0.55,
        // and a circle centered at 0.75,0.5 reaching 1,0.5 has radius 0.25.
        commands.put("mediapointti.shower", new String[] {
                "#ratio=0.57", "#size=50", "#min=10", "#max=1000", "#top=200", "#bottom=0",
                "V1:0.18,0", "V2:0.18,1", "Rtl:1:2:bl:f0", "Rtl:1:2:bl", "CLOSE",
                "V1:0.18,0.45", "V2:0.6,0.45", "V3:0.6,0.55", "V4:0.18,0.55", "R1:2:3:4:f0", "R1:2:3:4", "CLOSE",
                "V1:0.75,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2"
        });

        // No labels entry. The '#Pump' word leads, then sizes with #ratio=1, and a circle with a
        // center cross in COL 4f81bd.
        commands.put("ohs.pump", new String[] {
                "#Pump", "#size=55,55", "#min=10,10", "#max=400,400", "#ratio=1", "#top=299", "#bottom=289", "COL:4f81bd", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2",
                "V1:0.5,0", "V2:0.5,1", "M1", "L2", "V1:0,0.5", "V2:1,0.5", "M1", "L2"
        });

        // #min is #size divided by 10 (25.7 = 257/10, 15 = 150/10), and 685/400 ≈ 1.713 matches
        // 257/150 ≈ 1.713. Verticals at 0.34 and 0.66 split the box into thirds.
        commands.put("ohs.airlock", new String[] {
                "#Airlock", "#size=257,150", "#min=25.7,15", "#max=685,400", "#top=291", "#bottom=281", "COL:00b0f0", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0.34,0", "V2:0.34,1", "M1", "L2", "V1:0.66,0", "V2:0.66,1", "M1", "L2"
        });

        // The same tokens as ohs.airlock except the leading word, COL:ffff00, and #top/#bottom
        // lowered by one.
        commands.put("ohs.baglock", new String[]{"#Baglock", "#size=257,150", "#min=25.7,15", "#max=685,400", "#top=290", "#bottom=280", "COL:ffff00", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0.34,0", "V2:0.34,1", "M1", "L2", "V1:0.66,0", "V2:0.66,1", "M1", "L2"});

        labels.put("ohs.skip", "Skip");
        // 800/350 ≈ 2.286 and 1600/700 ≈ 2.286 match #ratio=2.286. r=25 is the name used at every
        // corner of the R tokens. The two texts sit at y 0.33 and 0.67.
        commands.put("ohs.skip", new String[] {"#size=800,350", "#min=228.6,100", "#max=1600,700", "#ratio=2.286", "#top=293", "#bottom=283", "COL:ff0000", "r=25", "Rbl;r:br;r:tr;r:tl;r:f0", "Rbl;r:br;r:tr;r:tl;r", "CLOSE", "T0:Waste:0.17:0.5:0.33", "T1:Receptacle:0.17:0.5:0.67",
        });
        // 150/75 = 2 and 400/200 = 2 match #ratio=2. Verticals at 0.13 and 0.87 sit equally from
        // each edge (1-0.87 = 0.13). The trailing comma adds no element.
        commands.put("ohs.npu", new String[]{"#NPU", "#size=150,75", "#min=25,10", "#max=400,200", "#ratio=2", "#top=292", "#bottom=282", "COL:9bbb59", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0.13,0", "V2:0.13,1", "M1", "L2", "V1:0.87,0", "V2:0.87,1", "M1", "L2", "T0:NPU:0.2:0.5:0.5",}
        );
        // Triangle from 0,1 to 1,1 to 0.5,0. The first pass M1:f0, L2, L3 has no CLOSE, and the
        // second pass adds L1 back to the start instead. Text a sits at y 0.64.
        commands.put("ohs.asbestos", new String[]{
                "#AsbestorLocation", "#size=150,150", "#min=10,10", "#max=400,400", "#ratio=1", "#top=296", "#bottom=286", "COL:ff8080", "V1:0,1", "V2:1,1", "V3:0.5,0", "M1:f0", "L2", "L3", "M1", "L2", "L3", "L1", "T0:a:0.2:0.5:0.64",}
        );

        // x1, x2, y1 and y2 are names for the arrow outline. The eight points are listed twice,
        // after M1:f0 and after a bare M1, and one CLOSE ends the second copy.
        commands.put("ohs.transit", new String[]{
                "#TransitRoute", "#size=110,110", "#min=10,10", "#max=400,400", "#ratio=1", "#top=294", "#bottom=284", "COL:4f81bd", "x1=0.215", "x2=0.52", "y1=0.26", "y2=0.74",
                        "V1:x2,0", "M1:f0", "V1:1,0.5", "L1", "V1:x2,1", "L1", "V1:x2,y2", "L1", "V1:0,y2", "L1", "V1:x1,0.5", "L1", "V1:0,y1", "L1", "V1:x2,y1", "L1", "V1:x2,0", "M1", "V1:1,0.5", "L1", "V1:x2,1", "L1", "V1:x2,y2", "L1", "V1:0,y2", "L1", "V1:x1,0.5", "L1", "V1:0,y1", "L1", "V1:x2,y1", "L1",  "CLOSE"}
        );

        // The same tokens as ohs.transit except the leading word, COL:ff0000, and #top/#bottom one
        // higher.
        commands.put("ohs.waste", new String[]{
                "#WasteRoute", "#size=110,110", "#min=10,10", "#max=400,400", "#ratio=1", "#top=295", "#bottom=285", "COL:ff0000", "x1=0.215", "x2=0.52", "y1=0.26", "y2=0.74",
                        "V1:x2,0", "M1:f0", "V1:1,0.5", "L1", "V1:x2,1", "L1", "V1:x2,y2", "L1", "V1:0,y2", "L1", "V1:x1,0.5", "L1", "V1:0,y1", "L1", "V1:x2,y1", "L1", "V1:x2,0", "M1", "V1:1,0.5", "L1", "V1:x2,1", "L1", "V1:x2,y2", "L1", "V1:0,y2", "L1", "V1:x1,0.5", "L1", "V1:0,y1", "L1", "V1:x2,y1", "L1",  "CLOSE"}
        );

        // Verticals at 0.34 and 0.66, with D, C and U at the band midpoints 0.17, 0.5 and 0.83, as
        // in eess.sym.
        commands.put("ohs.dcu", new String[] {
                "#DCU", "#size=150,75", "#min=25,10", "#max=400,200", "#ratio=2", "#top=292", "#bottom=282", "COL:ffc80d", "Rbl:br:tr:tl:f0", "Rbl:br:tr:tl", "CLOSE", "V1:0.34,0", "V2:0.34,1", "M1", "L2", "V1:0.66,0", "V2:0.66,1", "M1", "L2", "T0:D:0.2:0.17:0.5", "T1:C:0.2:0.5:0.5", "T2:U:0.2:0.83:0.5",
        });

        labels.put("ohs.cctv", "CCTV");
        // Circle pair in COL ffff00 with a trailing comma.
        commands.put("ohs.cctv", new String[]{
                "#ratio=1", "#size=55", "#min=10", "#max=400", "#top=298", "#bottom=288", "COL:ffff00", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2",
        });

        labels.put("ohs.viewingPanel", "Observation Window");
        // r=6 is the name used at every corner of both R tokens. #ratio=1.5 and COL 00b0f0.
        commands.put("ohs.viewingPanel", new String[]{"#ratio=1.5", "#size=75", "#min=10", "#max=400", "#top=297", "#bottom=287", "COL:00b0f0", "r=6", "Rbl;r:br;r:tr;r:tl;r:f0", "Rbl;r:br;r:tr;r:tl;r", "CLOSE", }
        );

        labels.put("rtk.airVent", "Air Vent");
        // Mbl, then four L tokens to tl, br, tr and bl, drawing crossing strokes back to the
        // start.
        commands.put("rtk.airVent", new String[]{
                "#ratio=0.6", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289", "Mbl", "Ltl", "Lbr", "Ltr", "Lbl",
        });

        labels.put("rtk.arrow2", "Arrow2");
        // A seven-point outline from the tip 0.5,0, with the shaft between x 0.32 and 0.68 and
        // shoulders at y 0.37, ended by CLOSE.
        commands.put("rtk.arrow2", new String[]{
                "#ratio=0.75", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289",
                "V1:0.5,0", "M1", "V1:1,0.37", "L1", "V1:0.68,0.37", "L1", "V1:0.68,1", "L1", "V1:0.32,1", "L1", "V1:0.32,0.37", "L1", "V1:0,0.37", "L1", "CLOSE",
        });

        labels.put("rtk.arrow1", "Arrow1");
        // V1 stays at the tip. V2 is rebound for the shaft end and each barb, M2 L1 draws the left
        // barb, and L2 draws the right.
        commands.put("rtk.arrow1", new String[]{
                "#ratio=0.7", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289",
                "V1:0.5,0", "M1", "V2:0.5,1", "L2", "V2:0,0.35", "M2", "L1", "V2:1,0.35", "L2",
        });

        labels.put("rtk.arrow3", "Arrow3");
        // rtk.arrow2 with M1:f, shoulders lowered to y 0.55 and #ratio=0.62.
        commands.put("rtk.arrow3", new String[]{
                "#ratio=0.62", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289",
                "V1:0.5,0", "M1:f", "V1:1,0.55", "L1", "V1:0.68,0.55", "L1", "V1:0.68,1", "L1", "V1:0.32,1", "L1", "V1:0.32,0.55", "L1", "V1:0,0.55", "L1", "CLOSE",
        });

        labels.put("rtk.arrow4", "Arrow4");
        // Triangle from 0.5,0 to br and bl with M1:f and CLOSE at #ratio=1.5.
        commands.put("rtk.arrow4", new String[]{
                "#ratio=1.5", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289",
                "V1:0.5,0", "M1:f", "Lbr", "Lbl", "CLOSE",
        });

        labels.put("rtk.solidFloor", "Solid Floor");
        // Circle pair with text S at 0.6, 0.5 and 0.5.
        commands.put("rtk.solidFloor", new String[]{
                "#ratio=1", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289", "V1:0.5,0.5", "V2:1,0.5", "CI2:1:2:f0", "CI2:1:2", "T0:S:0.6:0.5:0.5",
        });

        labels.put("rtk.timberFloor", "Timber Floor");
        // Box pair with text T at the same placement as rtk.solidFloor.
        commands.put("rtk.timberFloor", new String[]{
                "#ratio=1", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289", "Rtl:tr:br:bl:f0", "Rtl:tr:br:bl", "CLOSE", "T0:T:0.6:0.5:0.5",
        });

        labels.put("rtk.storageRadiator", "Storage Radiator");
        // #top=75 and #bottom=15, as in general.radiator. Two segments from 0 to 0.3 and 0.7 to 1
        // leave a gap for text SR centered at 0.5.
        commands.put("rtk.storageRadiator", new String[]{
                "#ratio=4", "#size=55", "#min=10", "#max=400", "#top=75", "#bottom=15", "V1:0,0.5", "M1", "V1:0.3,0.5", "L1", "V1:0.7,0.5", "M1", "V1:1,0.5", "L1", "T0:SR:0.7:0.5:0.5",
        });

        labels.put("rtk.breakLine", "Break Line");
        // Flat at y 0.5 out to x 0.4, up to 0.45,0, down to 0.50,1, back to 0.55,0.5 and on to 1.
        // #ratio=5.6 keeps it long.
        commands.put("rtk.breakLine", new String[]{
                "#ratio=5.6", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289", "V1:0,0.5", "M1", "V1:0.4,0.5", "L1", "V1:0.45,0", "L1", "V1:0.50,1", "L1",  "V1:0.55,0.5", "L1", "V1:1,0.5", "L1",
        });

        labels.put("rtk.joists", "Joists");
        // Three segments from 0,0.2 to 0.5,0, down to 0.5,1 and to 1,0.8, with #ratio=0.4.
        commands.put("rtk.joists", new String[]{
                "#ratio=0.4", "#size=55", "#min=10", "#max=400", "#top=299", "#bottom=289", "V1:0,0.2", "M1", "V1:0.5,0", "L1", "V1:0.5,1", "L1", "V1:1,0.8", "L1",
        });
    }
}

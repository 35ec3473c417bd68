/*
 * Supplies a fixed palette of nine hex colours for graph series, looked up by index, plus a darker
 * twin of each that the static initializer builds once at class load. getLight and getDark return
 * white for any index at or past the palette length.
 */
package com.jaltatia.vsp.webconsole.statistics;

public class GraphColours {

    protected static String[]   lightColours = { "#FF4040", // red
                                                "#66FF00", // green
                                                "#08E8DE", // turquoise
                                                "#FFFF00", // yellow
                                                "#808080", // gray
                                                "#FF00FF", // magenta
                                                "#FFC0CB", // pink
                                                "#DEB887", // tan
                                                "#00FFFF"  // aqua
                                               };
    protected static String[]   darkColours                = new String[lightColours.length];
    static {
        for (int i = 0; i < lightColours.length; i++) {
            // The dark colour for each entry has the same RGB
            // proportions as the light one but
            // with a bit less brightness.
            int r = Integer.parseInt(lightColours[i].substring(1, 3), 16);
            // Each colour is "#RRGGBB", so characters 1-2, 3-4 and 5-6 are the red, green and blue
            // channels, parsed as base 16.
            int g = Integer.parseInt(lightColours[i].substring(3, 5), 16);
            int b = Integer.parseInt(lightColours[i].substring(5, 7), 16);

            // The "%02x" format pads each channel to two digits and writes lowercase hex, so dark
            // entries are lowercase while light ones are uppercase.
            darkColours[i] = String.format("#%02x%02x%02x", (darken(r)), darken(g), darken(b));

        }

    }

    public static String getLight(int i) {
        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
        if (i < lightColours.length) {
            return lightColours[i];
        }
        return "#FFFFFF";
    }

    public static String getDark(int i) {
        if (i < darkColours.length) {
            return darkColours[i];
        }
        return "#FFFFFF";
    }

    private static int darken(int n) {
        // Integer division keeps about two thirds of the channel: 255 becomes 255 - 85 = 170
        // (0xaa) and 64 becomes 64 - 21 = 43 (0x2b), so "#FF4040" gives "#aa2b2b".
        return n - (n / 3);
    }

}

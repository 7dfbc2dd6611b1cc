/*
 * Defines the app's color palette and color arithmetic. Each PaletteColor keeps light and dark
 * variants of a base, an inverse and a gradient color. commit fills any missing variant from ones
 * already set, and the dynamic getters pick the variant that matches the current night-mode state
 * from AppManager. A singleton built on first access holds the ordered palette plus a gray default
 * kept outside the list, and static helpers blend colors over white or black or replace their
 * alpha.
 */
package app.studente.android.util;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Colors {

    /**
     * A palette entry whose six color slots are boxed, so an unset slot stays null until commit
     * fills it.
     */
    public static class PaletteColor {

        public String identifier;
        public Integer lightColor;
        public Integer lightColorInverse;
        public Integer darkColor;
        public Integer darkColorInverse;
        public Integer lightColorGradient;
        public Integer darkColorGradient;

        /**
         * Order matters: darkColor is filled before darkColorInverse copies it, and the inverse
         * slots are filled before the gradients copy them. For example, setting only lightColor
         * makes all six slots that color. lightColor itself has no fallback, so every unset slot
         * stays null when it is missing.
         */
        public void commit() {
            if (darkColor == null) {
                darkColor = lightColor;
            }
            if (lightColorInverse == null) {
                lightColorInverse = lightColor;
            }
            if (darkColorInverse == null) {
                darkColorInverse = darkColor;
            }
            if (lightColorGradient == null) {
                lightColorGradient = lightColorInverse;
            }
            if (darkColorGradient == null) {
                darkColorGradient = darkColorInverse;
            }
        }

        private Context context() {
            return AppManager.getInstance().context;
        }

        /**
         * Checks the theme on every call, so the result follows night-mode changes. The Integer
         * slot is unboxed here, so it has to be non-null, which commit ensures once lightColor is
         * set.
         */
        public int dynamicColor() {
            boolean isDarkTheme = AppManager.getInstance().userInterfaceStyle() == AppManager.UserInterfaceStyle.DARK;
            if (isDarkTheme == true) {
                return darkColor;
            }
            return lightColor;
        }

        public int dynamicColorInverse() {
            boolean isDarkTheme = AppManager.getInstance().userInterfaceStyle() == AppManager.UserInterfaceStyle.DARK;
            if (isDarkTheme == true) {
                return darkColorInverse;
            }
            return lightColorInverse;
        }

        /**
         * Makes the same theme choice as dynamicColor, applied to the gradient slots.
         */
        public int dynamicColorGradient() {
            boolean isDarkTheme = AppManager.getInstance().userInterfaceStyle() == AppManager.UserInterfaceStyle.DARK;
            if (isDarkTheme == true) {
                return darkColorGradient;
            }
            return lightColorGradient;
        }
    }

    /**
     * Selectable colors in display order; their identifiers are the keys that findPaletteColor
     * searches.
     */
    public List<PaletteColor> paletteColors;
    /**
     * Gray entry kept outside paletteColors, with no identifier, so findPaletteColor never returns
     * it.
     */
    public PaletteColor defaultPaletteColor;
    private static Colors instance;
    public static Colors manager() {
        if (instance == null) {
            instance = new Colors();
        }
        return instance;
    }

    public Colors() {
        createPaletteColors();
    }

    private void createPaletteColors() {

        // Entries that leave the inverse slots unset, such as red, get them from their base colors
        // in commit. Every entry here sets both gradient colors explicitly.
        List<PaletteColor> colors = new ArrayList<>();

        PaletteColor red = new PaletteColor();
        red.identifier = "red";
        red.lightColor = Color.rgb(255, 90, 90);
        red.darkColor = Color.rgb(255, 82, 82);
        red.lightColorGradient = Color.rgb(255, 90, 200);
        red.darkColorGradient = Color.rgb(255, 82, 197);
        red.commit();
        colors.add(red);

        PaletteColor orange = new PaletteColor();
        orange.identifier = "orange";
        orange.lightColor = Color.rgb(255, 144, 0);
        orange.darkColor = Color.rgb(255, 157, 46);
        orange.lightColorGradient = Color.rgb(255, 80, 0);
        orange.darkColorGradient = Color.rgb(255, 105, 46);
        orange.commit();
        colors.add(orange);

        PaletteColor yellow = new PaletteColor();
        yellow.identifier = "yellow";
        yellow.lightColor = Color.rgb(255, 219, 50);
        yellow.darkColor = Color.rgb(251, 207, 29);
        yellow.lightColorInverse = Color.rgb(244, 203, 37);
        yellow.darkColorInverse = Color.rgb(235, 179, 27);
        yellow.lightColorGradient = Color.rgb(244, 151, 37);
        yellow.darkColorGradient = Color.rgb(235, 127, 27);
        yellow.commit();
        colors.add(yellow);

        PaletteColor green_light = new PaletteColor();
        green_light.identifier = "green_light";
        green_light.lightColor = Color.rgb(208, 237, 88);
        green_light.darkColor = Color.rgb(189, 220, 66);
        green_light.lightColorInverse = Color.rgb(184, 213, 68);
        green_light.darkColorInverse = Color.rgb(166, 198, 37);
        green_light.lightColorGradient = Color.rgb(104, 225, 86);
        green_light.darkColorGradient = Color.rgb(59, 198, 37);
        green_light.commit();
        colors.add(green_light);

        PaletteColor green = new PaletteColor();
        green.identifier = "green";
        green.lightColor = Color.rgb(30, 216, 100);
        green.darkColor = Color.rgb(23, 206, 92);
        green.lightColorGradient = Color.rgb(30, 208, 216);
        green.darkColorGradient = Color.rgb(23, 198, 206);
        green.commit();
        colors.add(green);

        PaletteColor green_bold = new PaletteColor();
        green_bold.identifier = "green_bold";
        green_bold.lightColor = Color.rgb(82, 187, 122);
        green_bold.darkColor = Color.rgb(50, 163, 83);
        green_bold.lightColorGradient = Color.rgb(82, 182, 187);
        green_bold.darkColorGradient = Color.rgb(50, 163, 158);
        green_bold.commit();
        colors.add(green_bold);

        PaletteColor blue = new PaletteColor();
        blue.identifier = "blue";
        blue.lightColor = Color.rgb(44, 132, 252);
        blue.darkColor = Color.rgb(43, 144, 255);
        blue.lightColorGradient = Color.rgb(44, 80, 252);
        blue.darkColorGradient = Color.rgb(43, 91, 255);
        blue.commit();
        colors.add(blue);

        PaletteColor blue_light = new PaletteColor();
        blue_light.identifier = "blue_light";
        blue_light.lightColor = Color.rgb(0, 186, 255);
        blue_light.darkColor = Color.rgb(22, 192, 255);
        blue_light.lightColorGradient = Color.rgb(0, 122, 255);
        blue_light.darkColorGradient = Color.rgb(22, 134, 255);
        blue_light.commit();
        colors.add(blue_light);

        PaletteColor blue_thin = new PaletteColor();
        blue_thin.identifier = "blue_thin";
        blue_thin.lightColor = Color.rgb(25, 240, 245);
        blue_thin.lightColorInverse = Color.rgb(15, 225, 227);
        blue_thin.darkColor = Color.rgb(29, 248, 255);
        blue_thin.darkColorInverse = Color.rgb(23, 202, 204);
        blue_thin.lightColorGradient = Color.rgb(15, 172, 227);
        blue_thin.darkColorGradient = Color.rgb(23, 157, 204);
        blue_thin.commit();
        colors.add(blue_thin);

        PaletteColor purple_light = new PaletteColor();
        purple_light.identifier = "purple_light";
        purple_light.lightColor = Color.rgb(255, 192, 255);
        purple_light.lightColorInverse = Color.rgb(236, 175, 237);
        purple_light.darkColor = Color.rgb(250, 175, 251);
        purple_light.darkColorInverse = Color.rgb(223, 161, 224);
        purple_light.lightColorGradient = Color.rgb(237, 175, 197);
        purple_light.darkColorGradient = Color.rgb(224, 161, 183);
        purple_light.commit();
        colors.add(purple_light);

        PaletteColor purple_accent = new PaletteColor();
        purple_accent.identifier = "purple_accent";
        purple_accent.lightColor = Color.rgb(255, 113, 201);
        purple_accent.darkColor = Color.rgb(253, 126, 205);
        purple_accent.lightColorGradient = Color.rgb(214, 113, 255);
        purple_accent.darkColorGradient = Color.rgb(216, 126, 253);
        purple_accent.commit();
        colors.add(purple_accent);

        PaletteColor purple = new PaletteColor();
        purple.identifier = "purple";
        purple.lightColor = Color.rgb(186, 111, 255);
        purple.darkColor = Color.rgb(195, 112, 255);
        purple.lightColorGradient = Color.rgb(255, 111, 228);
        purple.darkColorGradient = Color.rgb(255, 112, 220);
        purple.commit();
        colors.add(purple);

        PaletteColor peach_yellow = new PaletteColor();
        peach_yellow.identifier = "peach_yellow";
        peach_yellow.lightColor = Color.rgb(252, 208, 155);
        peach_yellow.lightColorInverse = Color.rgb(253, 195, 126);
        peach_yellow.darkColor = Color.rgb(252, 219, 157);
        peach_yellow.darkColorInverse = Color.rgb(216, 174, 132);
        peach_yellow.lightColorGradient = Color.rgb(253, 126, 142);
        peach_yellow.darkColorGradient = Color.rgb(216, 132, 146);
        peach_yellow.commit();
        colors.add(peach_yellow);

        PaletteColor bermuda = new PaletteColor();
        bermuda.identifier = "bermuda";
        bermuda.lightColor = Color.rgb(127, 219, 208);
        bermuda.lightColorInverse = Color.rgb(118, 213, 202);
        bermuda.darkColor = Color.rgb(127, 219, 201);
        bermuda.darkColorInverse = Color.rgb(102, 198, 179);
        bermuda.lightColorGradient = Color.rgb(118, 161, 213);
        bermuda.darkColorGradient = Color.rgb(102, 153, 198);
        bermuda.commit();
        colors.add(bermuda);

        PaletteColor morning_glory = new PaletteColor();
        morning_glory.identifier = "morning_glory";
        morning_glory.lightColor = Color.rgb(147, 186, 219);
        morning_glory.darkColor = Color.rgb(134, 174, 219);
        morning_glory.lightColorGradient = Color.rgb(156, 147, 219);
        morning_glory.darkColorGradient = Color.rgb(151, 134, 219);
        morning_glory.commit();
        colors.add(morning_glory);

        paletteColors = colors;

        // Gray sets all six slots itself, so commit changes nothing for it.
        PaletteColor gray = new PaletteColor();
        gray.lightColor = Color.rgb(210, 210, 215);
        gray.lightColorInverse = Color.rgb(200, 200, 205);
        gray.darkColor = Color.rgb(120, 120, 125);
        gray.darkColorInverse = Color.rgb(110, 110, 105);
        gray.lightColorGradient = Color.rgb(180, 180, 185);
        gray.darkColorGradient = Color.rgb(140, 140, 145);
        gray.commit();
        defaultPaletteColor = gray;
    }

    /**
     * Linear search by exact identifier; returns null for an unknown id, and also for null since
     * gray is not in the list.
     */
    public PaletteColor findPaletteColor(String identifier) {
        for (PaletteColor paletteColor : paletteColors) {
            if (paletteColor.identifier.equals(identifier)) { return paletteColor; }
        }
        return null;
    }

    /**
     * Lays white at factor opacity over the color. Factor 0 leaves the color unchanged and 1 gives
     * white. With 0.2, alpha is 51, so a red channel of 100 becomes round(0.2*255 + 0.8*100) =
     * 131.
     */
    public static int lighterColor(int color, float factor) {
        int whiteColor = Color.argb(Math.round(255.0f * factor), 255, 255, 255);
        return blendColor(whiteColor, color);
    }

    /**
     * Works like lighterColor but with black. Factor 0.5 gives alpha 128, so each channel is
     * roughly halved; for example, 200 becomes round(0.502*0 + 0.498*200) = 100.
     */
    public static int darkerColor(int color, float factor) {
        int blackColor = Color.argb(Math.round(255.0f * factor), 0, 0, 0);
        return blendColor(blackColor, color);
    }

    /**
     * Keeps the RGB channels and replaces any existing alpha with round(255*alpha), so alpha is
     * expected to lie between 0 and 1.
     */
    public static int colorWithAlpha(int color, float alpha) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(Math.round(255.0f * alpha), r, g, b);
    }

    /**
     * Source-over blend of a translucent foreground onto the background. The background's alpha is
     * ignored and the result is always fully opaque. Each channel is fore*a + back*(1-a), where a
     * is the foreground alpha divided by 255; for example, foreground red 255 at alpha 128 over
     * background red 0 gives round(0.502*255) = 128.
     */
    public static int blendColor(int foregroundColor, int backgroundColor) {

        int backR = Color.red(backgroundColor);
        int backG = Color.green(backgroundColor);
        int backB = Color.blue(backgroundColor);

        int foreR = Color.red(foregroundColor);
        int foreG = Color.green(foregroundColor);
        int foreB = Color.blue(foregroundColor);
        float foreA = Color.alpha(foregroundColor) / 255.0f;

        // Weight left for the background, so the two weights always sum to one.
        float backRatio = 1.0f - foreA;

        int r = Math.round(foreA * foreR + backRatio * backR);
        int g = Math.round(foreA * foreG + backRatio * backG);
        int b = Math.round(foreA * foreB + backRatio * backB);

        return Color.argb(255, r, g, b);
    }
}

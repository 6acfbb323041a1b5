/*
 * Static helpers for coloring UI. They tint drawables and image buttons with SRC_IN color filters
 * taken from color resources, choose between resources by active, selected or default state,
 * darken a color, check the contrast between two colors, and turn CSS color names into ARGB ints.
 * The state-based methods only pick a color resource id and pass it to the single-color methods,
 * which resolve it through the context. The only shared state is the name-to-color map, built on
 * the first parseColorName call and reused by later calls.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import jp.co.dalvozo.library.ColorRes;
import jp.co.dalvozo.library.DrawableRes;

public class DrawableUtils {

    // Map for color name to ARGB value mapping
    private static HashMap<String, Integer> namedColors;

    /**
     * Convert sRGB component to linear RGB
     * 
     * @param component The sRGB component value (0-255)
     * @return Linear RGB component value (0.0-1.0)
     */
    private static float linearize(int component) {
        // Dividing by 255.0f maps 0 to 0.0 and 255 to 1.0.
        float normalized = component / 255.0f;
        // Small values take the straight-line segment and larger ones the power curve: 10 gives
        // 0.0392, below 0.03928, so 0.0392/12.92 ≈ 0.0030; 128 gives 0.502, so
        // ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
        float linearized = normalized <= 0.03928f
                ? normalized / 12.92f
                : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
        return linearized;
    }

    /**
     * Calculate luminance from RGB values
     * 
     * @param red Red component (0.0-1.0)
     * @param green Green component (0.0-1.0) 
     * @param blue Blue component (0.0-1.0)
     * @return Luminance value (0.0-1.0)
     */
    private static float luminance(float red, float green, float blue) {
        // The weights sum to 1.0, so linearized white gives 1.0 and black gives 0; pure green
        // scores 0.7152 while pure blue scores only 0.0722.
        return red * 0.2126f + green * 0.7152f + blue * 0.0722f;
    }

    /**
     * The drawable is mutated first and tinted through its own color filter; the overload used
     * here does not go through tintDrawableWithColor.
     */
    public static Drawable createTintedDrawable(Context context, int drawableResId, int colorResId) {
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the resolved tint
        // color.
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Create PorterDuff color filter for tinting with default color
     * 
     * @param context Application context
     * @return PorterDuffColorFilter for tinting
     */
    public static ColorFilter createTintFilter(Context context) {
        // Resolves ColorRes.tint, a different resource from ColorRes.defaultColor used by the
        // default-tint methods; the filter is only built here and the caller must apply it.
        int tintColor = ContextCompat.getColor(context, ColorRes.tint);
        return new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    public static Drawable getTintedDrawable(Context context, int drawableResId) {
        // Mutated before tinting for the same reason as in createTintedDrawable, since the
        // default-tint path below sets the filter without mutating.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        tintDrawableDefault(context, drawable);
        return drawable;
    }

    public static int darkenColor(int baseColor) {
        float[] components = new float[3];
        // colorToHSV fills hue, saturation and value into slots 0, 1 and 2.
        Color.colorToHSV(baseColor, components);
        // Halving the value keeps hue and saturation: pure red at value 1.0 becomes red at value
        // 0.5, and black, already at 0, stays black.
        components[2] = components[2] * 0.5f;
        // This overload of HSVToColor returns a fully opaque color, so any alpha in baseColor is
        // not carried over.
        return Color.HSVToColor(components);
    }

    public static boolean hasGoodContrast(int color1, int color2) {
        // Each channel is linearized before weighting; alpha is ignored, so a transparent color is
        // judged only by its RGB.
        float lum1 = luminance(
                linearize(Color.red(color1)),
                linearize(Color.green(color1)),
                linearize(Color.blue(color1))
        );
        float lum2 = luminance(
                linearize(Color.red(color2)),
                linearize(Color.green(color2)),
                linearize(Color.blue(color2))
        );
        // Adding 0.05 to both sides keeps the ratio finite when the darker color is black: black
        // against white gives (1.0+0.05)/(0+0.05) = 21, and two equal colors give 1.
        float contrastRatio = (Math.max(lum1, lum2) + 0.05f) / (Math.min(lum1, lum2) + 0.05f);
        // The test is strict, so a ratio of exactly 4.5 returns false; argument order does not
        // matter because max and min are taken.
        return contrastRatio > 4.5;
    }

    /**
     * Parse color name and return corresponding ARGB int color
     * Supports the CSS named color keywords and "transparent"
     *
     * @param colorName Color name string
     * @return Corresponding int color value, or the result of Color.parseColor if not found
     */
    public static int parseColorName(String colorName) {
        // The map is filled only on the first call; later calls skip straight to the lookup.
        if (namedColors == null) {
            namedColors = new HashMap<>();
            
            // CSS named colors
            namedColors.put("transparent", Color.argb(0, 255, 255, 255));
            // Apart from transparent, which is white at alpha 0 rather than black, each entry here
            // has alpha 255.
            namedColors.put("aliceblue", Color.argb(255, 240, 248, 255));
            namedColors.put("antiquewhite", Color.argb(255, 250, 235, 215));
            // aqua and cyan are stored with the same value, as are fuchsia and magenta, so either
            // name resolves identically.
            namedColors.put("aqua", Color.argb(255, 0, 255, 255));
            namedColors.put("aquamarine", Color.argb(255, 127, 255, 212));
            namedColors.put("azure", Color.argb(255, 240, 255, 255));
            namedColors.put("beige", Color.argb(255, 245, 245, 220));
            namedColors.put("bisque", Color.argb(255, 255, 228, 196));
            namedColors.put("black", Color.argb(255, 0, 0, 0));
            namedColors.put("blanchedalmond", Color.argb(255, 255, 235, 205));
            namedColors.put("blue", Color.argb(255, 0, 0, 255));
            namedColors.put("blueviolet", Color.argb(255, 138, 43, 226));
            namedColors.put("brown", Color.argb(255, 165, 42, 42));
            namedColors.put("burlywood", Color.argb(255, 222, 184, 135));
            namedColors.put("cadetblue", Color.argb(255, 95, 158, 160));
            namedColors.put("chartreuse", Color.argb(255, 127, 255, 0));
            namedColors.put("chocolate", Color.argb(255, 210, 105, 30));
            namedColors.put("coral", Color.argb(255, 255, 127, 80));
            namedColors.put("cornflowerblue", Color.argb(255, 100, 149, 237));
            namedColors.put("cornsilk", Color.argb(255, 255, 248, 220));
            namedColors.put("crimson", Color.argb(255, 220, 20, 60));
            namedColors.put("cyan", Color.argb(255, 0, 255, 255));
            namedColors.put("darkblue", Color.argb(255, 0, 0, 139));
            namedColors.put("darkcyan", Color.argb(255, 0, 139, 139));
            namedColors.put("darkgoldenrod", Color.argb(255, 184, 134, 11));
            // Every gray-family name is stored under both the gray and grey spellings with
            // identical values, so either spelling resolves.
            namedColors.put("darkgray", Color.argb(255, 169, 169, 169));
            namedColors.put("darkgreen", Color.argb(255, 0, 100, 0));
            namedColors.put("darkgrey", Color.argb(255, 169, 169, 169));
            namedColors.put("darkkhaki", Color.argb(255, 189, 183, 107));
            namedColors.put("darkmagenta", Color.argb(255, 139, 0, 139));
            namedColors.put("darkolivegreen", Color.argb(255, 85, 107, 47));
            namedColors.put("darkorange", Color.argb(255, 255, 140, 0));
            namedColors.put("darkorchid", Color.argb(255, 153, 50, 204));
            namedColors.put("darkred", Color.argb(255, 139, 0, 0));
            namedColors.put("darksalmon", Color.argb(255, 233, 150, 122));
            namedColors.put("darkseagreen", Color.argb(255, 143, 188, 143));
            namedColors.put("darkslateblue", Color.argb(255, 72, 61, 139));
            namedColors.put("darkslategray", Color.argb(255, 47, 79, 79));
            namedColors.put("darkslategrey", Color.argb(255, 47, 79, 79));
            namedColors.put("darkturquoise", Color.argb(255, 0, 206, 209));
            namedColors.put("darkviolet", Color.argb(255, 148, 0, 211));
            namedColors.put("deeppink", Color.argb(255, 255, 20, 147));
            namedColors.put("deepskyblue", Color.argb(255, 0, 191, 255));
            namedColors.put("dimgray", Color.argb(255, 105, 105, 105));
            namedColors.put("dimgrey", Color.argb(255, 105, 105, 105));
            namedColors.put("dodgerblue", Color.argb(255, 30, 144, 255));
            namedColors.put("firebrick", Color.argb(255, 178, 34, 34));
            namedColors.put("floralwhite", Color.argb(255, 255, 250, 240));
            namedColors.put("forestgreen", Color.argb(255, 34, 139, 34));
            namedColors.put("fuchsia", Color.argb(255, 255, 0, 255));
            namedColors.put("gainsboro", Color.argb(255, 220, 220, 220));
            namedColors.put("ghostwhite", Color.argb(255, 248, 248, 255));
            namedColors.put("gold", Color.argb(255, 255, 215, 0));
            namedColors.put("goldenrod", Color.argb(255, 218, 165, 32));
            // gray is 128 per channel while darkgray is 169, so in this table darkgray is the
            // lighter of the two.
            namedColors.put("gray", Color.argb(255, 128, 128, 128));
            namedColors.put("green", Color.argb(255, 0, 128, 0));
            namedColors.put("greenyellow", Color.argb(255, 173, 255, 47));
            namedColors.put("grey", Color.argb(255, 128, 128, 128));
            namedColors.put("honeydew", Color.argb(255, 240, 255, 240));
            namedColors.put("hotpink", Color.argb(255, 255, 105, 180));
            namedColors.put("indianred", Color.argb(255, 205, 92, 92));
            namedColors.put("indigo", Color.argb(255, 75, 0, 130));
            namedColors.put("ivory", Color.argb(255, 255, 255, 240));
            namedColors.put("khaki", Color.argb(255, 240, 230, 140));
            namedColors.put("lavender", Color.argb(255, 230, 230, 250));
            namedColors.put("lavenderblush", Color.argb(255, 255, 240, 245));
            namedColors.put("lawngreen", Color.argb(255, 124, 252, 0));
            namedColors.put("lemonchiffon", Color.argb(255, 255, 250, 205));
            namedColors.put("lightblue", Color.argb(255, 173, 216, 230));
            namedColors.put("lightcoral", Color.argb(255, 240, 128, 128));
            namedColors.put("lightcyan", Color.argb(255, 224, 255, 255));
            namedColors.put("lightgoldenrodyellow", Color.argb(255, 250, 250, 210));
            namedColors.put("lightgray", Color.argb(255, 211, 211, 211));
            namedColors.put("lightgreen", Color.argb(255, 144, 238, 144));
            namedColors.put("lightgrey", Color.argb(255, 211, 211, 211));
            namedColors.put("lightpink", Color.argb(255, 255, 182, 193));
            namedColors.put("lightsalmon", Color.argb(255, 255, 160, 122));
            namedColors.put("lightseagreen", Color.argb(255, 32, 178, 170));
            namedColors.put("lightskyblue", Color.argb(255, 135, 206, 250));
            namedColors.put("lightslategray", Color.argb(255, 119, 136, 153));
            namedColors.put("lightslategrey", Color.argb(255, 119, 136, 153));
            namedColors.put("lightsteelblue", Color.argb(255, 176, 196, 222));
            namedColors.put("lightyellow", Color.argb(255, 255, 255, 224));
            namedColors.put("lime", Color.argb(255, 0, 255, 0));
            namedColors.put("limegreen", Color.argb(255, 50, 205, 50));
            namedColors.put("linen", Color.argb(255, 250, 240, 230));
            namedColors.put("magenta", Color.argb(255, 255, 0, 255));
            namedColors.put("maroon", Color.argb(255, 128, 0, 0));
            namedColors.put("mediumaquamarine", Color.argb(255, 102, 205, 170));
            namedColors.put("mediumblue", Color.argb(255, 0, 0, 205));
            namedColors.put("mediumorchid", Color.argb(255, 186, 85, 211));
            namedColors.put("mediumpurple", Color.argb(255, 147, 112, 219));
            namedColors.put("mediumseagreen", Color.argb(255, 60, 179, 113));
            namedColors.put("mediumslateblue", Color.argb(255, 123, 104, 238));
            namedColors.put("mediumspringgreen", Color.argb(255, 0, 250, 154));
            namedColors.put("mediumturquoise", Color.argb(255, 72, 209, 204));
            namedColors.put("mediumvioletred", Color.argb(255, 199, 21, 133));
            namedColors.put("midnightblue", Color.argb(255, 25, 25, 112));
            namedColors.put("mintcream", Color.argb(255, 245, 255, 250));
            namedColors.put("mistyrose", Color.argb(255, 255, 228, 225));
            namedColors.put("moccasin", Color.argb(255, 255, 228, 181));
            namedColors.put("navajowhite", Color.argb(255, 255, 222, 173));
            namedColors.put("navy", Color.argb(255, 0, 0, 128));
            namedColors.put("oldlace", Color.argb(255, 253, 245, 230));
            namedColors.put("olive", Color.argb(255, 128, 128, 0));
            namedColors.put("olivedrab", Color.argb(255, 107, 142, 35));
            namedColors.put("orange", Color.argb(255, 255, 165, 0));
            namedColors.put("orangered", Color.argb(255, 255, 69, 0));
            namedColors.put("orchid", Color.argb(255, 218, 112, 214));
            namedColors.put("palegoldenrod", Color.argb(255, 238, 232, 170));
            namedColors.put("palegreen", Color.argb(255, 152, 251, 152));
            namedColors.put("paleturquoise", Color.argb(255, 175, 238, 238));
            namedColors.put("palevioletred", Color.argb(255, 219, 112, 147));
            namedColors.put("papayawhip", Color.argb(255, 255, 239, 213));
            namedColors.put("peachpuff", Color.argb(255, 255, 218, 185));
            namedColors.put("peru", Color.argb(255, 205, 133, 63));
            namedColors.put("pink", Color.argb(255, 255, 192, 203));
            namedColors.put("plum", Color.argb(255, 221, 160, 221));
            namedColors.put("powderblue", Color.argb(255, 176, 224, 230));
            namedColors.put("purple", Color.argb(255, 128, 0, 128));
            namedColors.put("red", Color.argb(255, 255, 0, 0));
            namedColors.put("rosybrown", Color.argb(255, 188, 143, 143));
            namedColors.put("royalblue", Color.argb(255, 65, 105, 225));
            namedColors.put("saddlebrown", Color.argb(255, 139, 69, 19));
            namedColors.put("salmon", Color.argb(255, 250, 128, 114));
            namedColors.put("sandybrown", Color.argb(255, 244, 164, 96));
            namedColors.put("seagreen", Color.argb(255, 46, 139, 87));
            namedColors.put("seashell", Color.argb(255, 255, 245, 238));
            namedColors.put("sienna", Color.argb(255, 160, 82, 45));
            namedColors.put("silver", Color.argb(255, 192, 192, 192));
            namedColors.put("skyblue", Color.argb(255, 135, 206, 235));
            namedColors.put("slateblue", Color.argb(255, 106, 90, 205));
            namedColors.put("slategray", Color.argb(255, 112, 128, 144));
            namedColors.put("slategrey", Color.argb(255, 112, 128, 144));
            namedColors.put("snow", Color.argb(255, 255, 250, 250));
            namedColors.put("springgreen", Color.argb(255, 0, 255, 127));
            namedColors.put("steelblue", Color.argb(255, 70, 130, 180));
            namedColors.put("tan", Color.argb(255, 210, 180, 140));
            namedColors.put("teal", Color.argb(255, 0, 128, 128));
            namedColors.put("thistle", Color.argb(255, 216, 191, 216));
            namedColors.put("tomato", Color.argb(255, 255, 99, 71));
            namedColors.put("turquoise", Color.argb(255, 64, 224, 208));
            namedColors.put("violet", Color.argb(255, 238, 130, 238));
            namedColors.put("wheat", Color.argb(255, 245, 222, 179));
            namedColors.put("white", Color.argb(255, 255, 255, 255));
            namedColors.put("whitesmoke", Color.argb(255, 245, 245, 245));
            namedColors.put("yellow", Color.argb(255, 255, 255, 0));
            namedColors.put("yellowgreen", Color.argb(255, 154, 205, 50));
        }

        // Lowercasing lets "Red" and "RED" both hit the red entry; a null name throws here before
        // any lookup.
        Integer namedColor = namedColors.get(colorName.toLowerCase());
        // A miss falls through to Color.parseColor with the original string, which handles forms
        // such as "#FF0000" and throws IllegalArgumentException for text it cannot parse.
        return namedColor == null
                ? Color.parseColor(colorName)
                : namedColor;
    }

    public static void tintDrawableWithColor(Context context, Drawable drawable, int colorResId) {
        // No mutate happens here, so the filter is set on the drawable exactly as given;
        // getTintedDrawable mutates before reaching this point.
        drawable.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tint drawable by active/inactive state
     * 
     * @param context Application context
     * @param drawable Target drawable to tint
     * @param isActive Whether the state is active or inactive
     */
    public static void tintDrawableByState(Context context, Drawable drawable, boolean isActive) {
        // false picks ColorRes.inactive, the same resource tintButtonSelected uses for its false
        // case.
        int colorResId = isActive ? ColorRes.active : ColorRes.inactive;
        tintDrawableWithColor(context, drawable, colorResId);
    }

    /**
     * Apply color tint to ImageButton
     * 
     * @param context Application context
     * @param button Target ImageButton
     * @param colorResId Color resource ID for tinting
     */
    public static void tintButtonWithColor(Context context, ImageButton button, int colorResId) {
        // The filter applies to the button's image drawable, not to its background.
        button.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tint ImageButton by active/inactive state
     * 
     * @param context Application context
     * @param button Target ImageButton
     * @param isActive Whether the state is active or inactive
     */
    public static void tintButtonByState(Context context, ImageButton button, boolean isActive) {
        // Shares its resource choice with tintDrawableByState, so a button and a drawable tinted
        // for the same state get the same color.
        int colorResId = isActive ? ColorRes.active : ColorRes.inactive;
        tintButtonWithColor(context, button, colorResId);
    }

    /**
     * Set ImageButton background drawable based on state
     * 
     * @param context Application context
     * @param button Target ImageButton
     * @param isSelected Whether the button should show selected state
     */
    public static void setButtonBackground(Context context, ImageButton button, boolean isSelected) {
        // Id 0 clears the background, so a deselected button shows no background drawable at all.
        int backgroundResId = isSelected ? DrawableRes.selectedBackground : 0;
        button.setBackgroundResource(backgroundResId);
    }

    /**
     * Tint ImageButton for selection state
     * 
     * @param context Application context
     * @param button Target ImageButton
     * @param isSelected Whether the button is selected
     */
    public static void tintButtonSelected(Context context, ImageButton button, boolean isSelected) {
        // Unlike the state methods, true here resolves ColorRes.selected rather than
        // ColorRes.active.
        int colorResId = isSelected ? ColorRes.selected : ColorRes.inactive;
        tintButtonWithColor(context, button, colorResId);
    }

    /**
     * Tint drawable with default color
     * 
     * @param context Application context
     * @param drawable Target drawable to tint
     */
    public static void tintDrawableDefault(Context context, Drawable drawable) {
        // Routes through tintDrawableWithColor, so the given drawable is tinted in place without
        // mutate.
        tintDrawableWithColor(context, drawable, ColorRes.defaultColor);
    }

    /**
     * Tint ImageButton with default color
     * 
     * @param context Application context
     * @param button Target ImageButton
     */
    public static void tintButtonDefault(Context context, ImageButton button) {
        // Uses ColorRes.defaultColor, matching tintDrawableDefault, not the ColorRes.tint used by
        // createTintFilter.
        tintButtonWithColor(context, button, ColorRes.defaultColor);
    }
}

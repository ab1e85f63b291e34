/*
 * Builds a ColorStateList from selector XML. createFromXml skips ahead to the first element, and
 * createFromXmlInner requires that element to be selector. parseItems then turns each direct item
 * child into a state spec and a color. An item's color is its color attribute with the alpha
 * scaled by an optional alpha factor, and every other attribute becomes a state that must be
 * present or absent. When a theme is given, it resolves theme references in the attributes;
 * otherwise the attributes are read from the resources only.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

final class ColorStateListInflater {

    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Theme theme) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        // Skips whitespace, comments and other non-element events until the first element or the
        // end of the document; a document with no element at all throws.
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        } else {
            return createFromXmlInner(resources, parser, attrs, theme);
        }
    }

    private static ColorStateList createFromXmlInner(Resources resources, XmlPullParser parser, AttributeSet attrs, Theme theme) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        } else {
            return parseItems(resources, parser, attrs, theme);
        }
    }

    private static ColorStateList parseItems(Resources resources, XmlPullParser parser, AttributeSet attrs, Theme theme) throws XmlPullParserException, IOException {
        // Items must be direct children of selector, one level deeper than it; the first END_TAG
        // above that level is the selector's own closing tag and ends the loop.
        int innerDepth = parser.getDepth() + 1;
        int listSize = 0;
        // These arrays are replaced by whatever GrowingArrayUtils.append returns, so listSize, not
        // the array length, counts the entries in use.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];

        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            int depth = parser.getDepth();
            if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                break;
            }

            // Elements nested deeper than innerDepth, and direct children not named item, are
            // skipped.
            if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                TypedArray typedArray = obtainTypedArray(resources, theme, attrs, R.styleable.ColorStateListItem);
                // An item with no color attribute falls back to magenta.
                int baseColor = typedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod = 1.0F;
                // android:alpha takes precedence over the library's own alpha attribute; with
                // neither set, the factor stays 1.0 and the color is unchanged.
                if (typedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0F);
                } else if (typedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0F);
                }

                typedArray.recycle();
                int numAttrs = attrs.getAttributeCount();
                int[] stateSpec = new int[numAttrs];
                int stateSpecCount = 0;

                for(int i = 0; i < numAttrs; ++i) {
                    int stateResId = attrs.getAttributeNameResource(i);
                    // skip the color and alpha attributes, every other one is a state
                    if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha && stateResId != R.attr.alpha) {
                        if (!attrs.getAttributeBooleanValue(i, false)) {
                            stateResId = -stateResId;
                        }

                        stateSpec[stateSpecCount++] = stateResId;
                    }
                }

                // Cuts the spec down to the stateSpecCount entries actually filled, since the
                // array was sized for every attribute, including color and alpha.
                stateSpec = StateSet.trimStateSet(stateSpec, stateSpecCount);
                int color = modulateAlpha(baseColor, alphaMod);
                colorList = GrowingArrayUtils.append(colorList, listSize, color);
                stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, stateSpec);
                listSize++;
            }
        }

        // Copies into arrays of exactly listSize, so no unused slot reaches the ColorStateList; a
        // selector with no items yields lists of length zero.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }

    private static TypedArray obtainTypedArray(Resources resources, Theme theme, AttributeSet attrs, int[] styleable) {
        // Without a theme, attributes are read from the resources alone, so theme attribute
        // references are not resolved.
        return theme == null ? resources.obtainAttributes(attrs, styleable) : theme.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    private static int modulateAlpha(int color, float alphaMod) {
        // Scales the existing alpha and keeps the RGB bits; for example, 0x80FF0000 with factor
        // 0.5 gives round(128 * 0.5) = 64, so the result is 0x40FF0000.
        int alpha = Math.round(Color.alpha(color) * alphaMod);
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}

/*
 * Builds a ColorStateList from XML in the color selector format. The public method skips to the
 * first start tag, and the next method requires that tag to be "selector". b then walks the
 * selector's direct "item" children, turning each one's attributes into a state spec and a color
 * whose alpha is scaled by an optional alpha attribute. Attributes are read through the theme when
 * one is given, so themed values can resolve, and through plain resources otherwise.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.d.a_2;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a {
    /**
     * Multiplies the color's alpha by alphaMultiplier and rounds the result, then passes the color
     * and that new alpha to a_2.b; for example, alpha 200 with a multiplier of 0.5 gives 100.
     */
    private static int a(int color, float alphaMultiplier) {
        return a_2.b(color, Math.round(alphaMultiplier * Color.alpha(color)));
    }

    /**
     * Entry point; the parser must be positioned before the root element, and whatever comes
     * before the first tag is read past.
     */
    public static ColorStateList a(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        do {
            int type = parser.next();
            // Anything before the first tag is skipped, and reaching the end of the document first
            // throws.
            if ((type == XmlPullParser.START_TAG) || (type == XmlPullParser.END_DOCUMENT)) {
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }
                return a(resources, parser, attrs, theme);
            }
        } while (true);
    }

    /**
     * Only a "selector" root is accepted; any other name throws, with the parser's position in the
     * message.
     */
    private static ColorStateList a(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        return b(resources, parser, attrs, theme);
    }

    /**
     * With no theme, attributes are read from resources alone; with a theme,
     * obtainStyledAttributes is called with no default style attribute or resource.
     */
    private static TypedArray a(Resources resources, Resources.Theme theme, AttributeSet attrs, int[] styleable) {
        if (theme == null) {
            return resources.obtainAttributes(attrs, styleable);
        }
        return theme.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    private static ColorStateList b(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Items must sit exactly one level below the selector; start tags deeper than this are
        // ignored, and an end tag above it closes the list.
        int innerDepth = parser.getDepth() + 1;
        // Both arrays start with room for 20 entries and are replaced by whatever c.a returns;
        // listSize counts the items stored so far.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = parser.getDepth();
            // An end tag shallower than the items means the selector has closed.
            if ((depth < innerDepth) && (type == XmlPullParser.END_TAG)) {
                break;
            }
            if ((type == XmlPullParser.START_TAG) && (depth <= innerDepth) && (parser.getName().equals("item"))) {
                TypedArray typedArray = a(resources, theme, attrs, android.support.v7.a.a.j.ColorStateListItem);
                // When the item gives no color, magenta is used.
                int baseColor = typedArray.getColor(android.support.v7.a.a.j.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod;
                // android:alpha takes precedence over the app alpha attribute, and with neither
                // one the color keeps its alpha.
                if (typedArray.hasValue(android.support.v7.a.a.j.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(android.support.v7.a.a.j.ColorStateListItem_android_alpha, 1.0F);
                } else if (typedArray.hasValue(android.support.v7.a.a.j.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(android.support.v7.a.a.j.ColorStateListItem_alpha, 1.0F);
                } else {
                    alphaMod = 1.0F;
                }
                typedArray.recycle();
                int attributeCount = attrs.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int stateSpecSize = 0;
                // Every attribute other than the color and the two alpha attributes is taken as a
                // state id, whatever its name.
                for (int index = 0; index < attributeCount; index++) {
                    int stateResId = attrs.getAttributeNameResource(index);
                    if ((stateResId != android.R.attr.color) && (stateResId != android.R.attr.alpha) && (stateResId != android.support.v7.a.a.a_2.alpha)) {
                        // Unchecked states are stored as negative ids
                        if (!attrs.getAttributeBooleanValue(index, false)) {
                            stateResId = -stateResId;
                        }
                        stateSpec[stateSpecSize++] = stateResId;
                    }
                }
                // The spec array was sized for all attributes, so it is cut to the states actually
                // found; an item with only a color gets an empty spec.
                int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateSpecSize);
                int color = a(baseColor, alphaMod);
                colorList = c.a(colorList, listSize, color);
                stateSpecList = c.a(stateSpecList, listSize, trimmedStateSpec);
                listSize++;
            }
        }
        // The working arrays are copied down to listSize entries in document order; a selector
        // with no items yields an empty list.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
}

/*
 * Checks that ColorStateListInflater turns a framework selector resource into the same colours the
 * framework produces. It also checks that input with a different root element, or with no content
 * at all, is rejected with XmlPullParserException.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    @Test
    public void selectorGivesTheFrameworkColours() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ColorStateList inflated = ColorStateListInflater.createFromXml(resources,
                resources.getXml(android.R.color.primary_text_dark), null);
        ColorStateList expected = resources.getColorStateList(android.R.color.primary_text_dark, null);
        // Sample states are none, disabled (a negative attribute means the state must be absent),
        // enabled, and enabled while pressed.
        int[][] states = {{}, {-android.R.attr.state_enabled}, {android.R.attr.state_enabled},
                {android.R.attr.state_enabled, android.R.attr.state_pressed}};
        for (int[] state : states) {
            assertEquals(expected.getColorForState(state, 0), inflated.getColorForState(state, 0));
        }
        assertEquals(expected.getDefaultColor(), inflated.getDefaultColor());
    }

    /**
     * Parses literal XML text, so bad roots can be tried without resource files.
     */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void otherRootsAreRefused() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertThrows(XmlPullParserException.class,
                () -> ColorStateListInflater.createFromXml(resources, parser("<shape/>"), null));
        // An empty document has no start tag at all, and it is expected to throw as well.
        assertThrows(XmlPullParserException.class,
                () -> ColorStateListInflater.createFromXml(resources, parser(""), null));
    }
}

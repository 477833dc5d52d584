package android.support.v7.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import net.cymerel.speakingclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListTest {
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void selectorGivesTheFrameworkColoursStateForState() throws Exception {
        // Its disabled item scales the colour's alpha by android:alpha.
        int id = resources.getIdentifier("primary_text_material_light", "color", "android");
        ColorStateList expected = resources.getColorStateList(id, null);
        ColorStateList list = a.a(resources, resources.getXml(id), null);
        int[][] states = {{}, {android.R.attr.state_enabled}, {android.R.attr.state_pressed, android.R.attr.state_enabled}};
        for (int[] state : states) {
            assertEquals(expected.getColorForState(state, 0), list.getColorForState(state, 1));
        }
        assertEquals(expected.getDefaultColor(), list.getDefaultColor());
        assertTrue(list.isStateful());
    }

    @Test(expected = XmlPullParserException.class)
    public void rootThatIsNotSelectorThrows() throws Exception {
        a.a(resources, resources.getLayout(R.layout.activity_main), null);
    }
}

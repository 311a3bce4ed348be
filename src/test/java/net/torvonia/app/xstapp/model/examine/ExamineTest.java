/*
 * Checks that an Examine built from JSON with a null chaoSongList and no attachFiles holds both as
 * empty JSON array text, and that its toString output parses back into an equal id, title and
 * list.
 */
package net.torvonia.app.xstapp.model.examine;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamineTest {

    /** The approval screens parse chaoSongList and attachFiles as arrays, so null or missing must read as []. */
    @Test
    public void missingListsReadAsEmptyArraysAndSurviveARoundTrip() throws Exception {
        Examine e = new Examine(new JSONObject("{\"id\":\"7\",\"title\":\"请假\",\"chaoSongList\":null}"));
        assertEquals(0, new JSONArray(e.chaoSongList).length());
        assertEquals(0, new JSONArray(e.attachFiles).length());

        // Rebuilding from toString checks that the serialized form carries the filled-in list back
        // as the literal "[]".
        Examine copy = new Examine(new JSONObject(e.toString()));
        assertEquals("7", copy.id);
        assertEquals("请假", copy.title);
        assertEquals("[]", copy.chaoSongList);
    }
}

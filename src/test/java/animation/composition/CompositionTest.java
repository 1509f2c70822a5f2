/*
 * Loads a small animation JSON through CompositionLoader and checks the parsed bounds, frames,
 * layers, assets, markers, fonts and characters, then marker and layer lookup, warning dedup and
 * FrameTimer stopping at zero.
 */
package animation.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
  /**
   * Written with single quotes and swapped for double quotes in load(); the Java escape \\r
   * becomes the JSON escape \r, so the first marker's name ends in a carriage return.
   */
  private static final String JSON = "{'v':'5.7','w':200,'h':100,'ip':10,'op':100,'fr':30,"
      + "'layers':[{'ind':1,'nm':'Bg','ty':4},{'ind':2,'nm':'Logo'}],"
      + "'assets':[{'id':'img_0','w':64,'h':32,'p':'a.png'},{'id':'comp_0','layers':[{'ind':5}]}],"
      + "'markers':[{'cm':'Intro\\r','tm':0,'dr':30},{'cm':'Loop','tm':30,'dr':60}],"
      + "'fonts':{'list':[{'fName':'Sans-Bold','fFamily':'Sans','fStyle':'Bold','ascent':70}]},"
      + "'chars':[{'ch':'A','size':12,'w':7,'style':'Bold','fFamily':'Sans'}]}";

  private static AnimationComposition load() {
    JsonReader reader = new JsonReader(new StringReader(JSON.replace('\'', '"')));
    return (AnimationComposition) new CompositionLoader(reader, "test").call();
  }

  @Test
  public void loaderParsesTheFile() {
    AnimationComposition c = load();
    assertEquals(200, c.bounds.width());
    assertEquals(100, c.bounds.height());
    assertEquals(10f, c.startFrame, 0f);
    assertEquals(100f, c.endFrame, 0f);
    assertEquals(30f, c.frameRate, 0f);
    // Duration is (op - ip) / fr seconds in milliseconds: (100 - 10) / 30 is 3 s, or 3000.
    assertEquals(3000f, c.getDuration(), 0f);
    assertEquals(2, c.getLayers().size());
    assertEquals(2, c.markers.size());
    assertEquals(30f, c.markers.get(1).startFrame, 0f);
    assertEquals("a.png", c.images.get("img_0").fileName);
    assertEquals(1, c.precomps.get("comp_0").size());
    assertEquals("Sans", c.fonts.get(0).family);
    // Characters are keyed by family, style and character joined with "/".
    assertEquals(7.0, c.characters.get("Sans/Bold/A").width, 0.0);
  }

  @Test
  public void findsMarkersAndLayers() {
    AnimationComposition c = load();
    // Lookup ignores case and the trailing carriage return, yet the returned name keeps it.
    assertEquals("Intro\r", c.findMarker("INTRO").name);
    assertEquals("Loop", c.findMarker("loop").name);
    assertNull(c.findMarker("Outro"));
    assertEquals("Logo", c.getLayerById(2).name);
    assertNull(c.getLayerById(9));
    assertTrue(c.toString().contains("\tBg (1)\n\tLogo (2)\n"));
  }

  @Test
  public void warningKeptOnceAndTimerStopsAtZero() {
    AnimationComposition c = new AnimationComposition();
    c.addWarning("slow");
    c.addWarning("slow");
    assertEquals(1, c.warnings.size());
    // With count at 1, the first advance returns 0, and a second one leaves count at 0 rather than
    // below it.
    FrameTimer.count = 1;
    assertEquals(0f, FrameTimer.advance("a"), 0f);
    FrameTimer.advance("a");
    assertEquals(0, FrameTimer.count);
  }
}

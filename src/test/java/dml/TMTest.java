/*
 * Checks that TM's typed getters read values from the container opened by id, and that a missing
 * key gives "" or 0 rather than the default passed in.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TMTest
{
  @Rule public final GameHost game = new GameHost();

  @Test
  public void gettersReadTheDefaultContainer()
  {
    TM tm = TM.openContainer("GTM-X");
    assertEquals("hello", tm.getString("greeting", "default"));
    assertTrue(tm.getBoolean("enabled", false));
    assertEquals(3, tm.getLong("level", 0));
    assertEquals(0.5, tm.getDouble("ratio", 0), 0);
    assertEquals("", tm.getString("missing", "default"));
    assertEquals(0, tm.getLong("missing", 7));
  }
}

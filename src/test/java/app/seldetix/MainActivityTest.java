/*
 * Starting the activity must show the description DeviceProbe builds from the engine's profile and
 * canary, here the 128 MiB reading raised to a measured 256 MiB.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheProbedDevice() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Stand-in GPU · 单缓冲 128 MiB（分块） · 实测可到 256 MiB", a.statusText.getText().toString());
    }
}

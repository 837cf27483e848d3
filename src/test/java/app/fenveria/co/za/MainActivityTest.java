package app.fenveria.co.za;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithThePageAndThePlugins() throws Exception {
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            // Matches the exact quoted text "'FacialAuth', 'verify'", so any other spelling of the
            // call in the page fails this test.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("'FacialAuth', 'verify'"));
        }
        assertNotNull(bridge.getPlugin("FacialAuth"));
        assertNotNull(bridge.getPlugin("NavigationBar"));
    }
}

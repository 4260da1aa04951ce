package com.galsavo.remote;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.newdata.NewWebProContentActivity;
import com.galsavo.remote.newdata.PrivateCloudTest;
import com.galsavo.remote.view.RemoteView;
import com.galsavo.stubs.ShadowRDPConnection;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * What the session screen shows. Real drawing needs native graphics, which stays loaded for the
 * JVM and keeps closed listeners bound, so this class holds a single test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionFrameTest extends HostTestBase {

    @Test
    public void engineFrameAndDrawnRegionsShowOnScreen() throws Exception {
        NewWebProContentActivity portal = launchPortal();
        PrivateCloudTest.login(portal, "corp01");
        RemoteView view = PrivateCloudTest.openProduct(portal, 1).findViewById(R.id.image);
        // the frame announced through OnGraphicsUpdate: desktop and the active window's title bar
        waitFor("the frame", () -> view.m_bitmap.getPixel(5, 5) != view.m_bitmap.getPixel(45, 35));
        Bitmap shot = screen(view);
        assertEquals(view.m_bitmap.getPixel(5, 5), shot.getPixel(5, 5));
        assertEquals(view.m_bitmap.getPixel(45, 35), shot.getPixel(45, 35));

        int[] red = new int[8 * 8];
        Arrays.fill(red, Color.RED);
        ShadowRDPConnection.onEngine(() -> MainActivity.drawImage(20, 20, 8, 8, red));
        ShadowRDPConnection.awaitIdle(5000);
        assertEquals(Color.RED, screen(view).getPixel(23, 23));
        assertEquals(shot.getPixel(5, 5), screen(view).getPixel(5, 5));
    }

    private static Bitmap screen(RemoteView view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }
}

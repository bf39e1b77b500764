package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.lanlazo.renbedex.params.CameraParamMgr;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraHelperTest {
    private final CameraHelper helper = new CameraHelper();

    private static Resolution r(int w, int h) {
        return new Resolution(w, h);
    }

    private static List<Resolution> sizes(Resolution... sizes) {
        return Arrays.asList(sizes);
    }

    @Test
    public void closestByWidthIsTheNarrowestWideAndTallEnoughSize() {
        Resolution hd = r(1280, 720);
        Resolution hdTall = r(1280, 960);
        List<Resolution> list = sizes(r(1920, 1080), hd, r(1440, 700), hdTall, r(640, 480));

        // 1440x700 is under 9/16 of 1280; of the two 1280-wide sizes the later one wins the tie.
        assertSame(hdTall, helper.findClosestByWidth(list, 1280));
        assertSame(hd, helper.findClosestByWidth(sizes(r(1920, 1080), hd, r(1280, 719)), 1280));
        assertNull(helper.findClosestByWidth(list, 4000));
        assertNull(helper.findClosestByWidth(null, 1280));
    }

    @Test
    public void closestSizeTakesAListedSizeThenARatioMatchThenFallsBackToWidth() {
        Resolution wanted = r(1280, 720);
        assertSame(wanted, helper.findClosestSize(sizes(r(1920, 1080), r(1280, 720)), wanted, 640, 0.1f));

        Resolution fourThree = r(1280, 960);
        Resolution fullHd = r(1920, 1080);
        List<Resolution> list = sizes(fourThree, fullHd, r(2560, 1440));
        // 4:3 differs from 16:9 by 0.444: outside a 0.1 threshold, inside 0.5.
        assertSame(fullHd, helper.findClosestSize(list, r(1200, 675), 640, 0.1f));
        assertSame(fourThree, helper.findClosestSize(list, r(1200, 675), 640, 0.5f));

        Resolution vga = r(640, 480);
        assertSame(vga, helper.findClosestSize(sizes(fourThree, vga), r(1200, 675), 640, 0.1f));
        assertNull(helper.findClosestSize(list, r(1200, 0), 640, 0.1f));
        assertNull(helper.findClosestSize(null, wanted, 640, 0.1f));
    }

    @Test
    public void previewSizePrefersConfigThenClosestRatioAboveVgaArea() {
        Resolution max = r(4000, 3000);
        Resolution def = r(1024, 768);
        CameraConfig config = config(max, def);
        CameraParamMgr photo = new CameraParamMgr();

        assertSame(max, helper.selectPreviewSize(1920, 1080, photo, null, null, true, true, config));
        assertSame(def, helper.selectPreviewSize(1920, 1080, photo, null, null, false, true, config));
        assertNull(helper.selectPreviewSize(1920, 1080, photo, null, Collections.<Resolution>emptyList(), false, false, config));

        // Exact ratio: a later exact match replaces an earlier one, tiny sizes are skipped.
        Resolution hd = r(1280, 720);
        assertSame(hd, helper.selectPreviewSize(1920, 1080, photo, null,
                sizes(r(640, 480), r(1920, 1080), hd, r(320, 180)), false, false, config));
        // No exact ratio: the first of the closest ones.
        Resolution svga = r(800, 600);
        assertSame(svga, helper.selectPreviewSize(1000, 1000, photo, null,
                sizes(svga, r(1280, 720), r(640, 480)), false, false, config));
    }

    @Test
    public void previewSizeBelowVgaAreaMustFitTheTargetUnlessItIsTheOnlyOne() {
        CameraConfig config = config(null, null);
        CameraParamMgr photo = new CameraParamMgr();
        Resolution small = r(320, 240);
        Resolution wide = r(1000, 200);

        assertSame(small, helper.selectPreviewSize(800, 600, photo, null, sizes(wide, small), false, false, config));
        assertSame(wide, helper.selectPreviewSize(800, 600, photo, null, sizes(wide), false, false, config));
        assertNull(helper.selectPreviewSize(800, 600, photo, null, sizes(wide, r(900, 100)), false, false, config));
    }

    @Test
    public void displayOrientationMirrorsTheFrontSensorAndSubtractsForTheBackOne() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        android.view.Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        shadowOf(display).setRotation(Surface.ROTATION_0);
        assertEquals(90, helper.getDisplayOrientation(context, 0));
        assertEquals(90, helper.getDisplayOrientation(context, 1));

        shadowOf(display).setRotation(Surface.ROTATION_90);
        assertEquals(0, helper.getDisplayOrientation(context, 0));
        assertEquals(0, helper.getDisplayOrientation(context, 1));

        shadowOf(display).setRotation(Surface.ROTATION_180);
        assertEquals(270, helper.getDisplayOrientation(context, 0));
        assertEquals(270, helper.getDisplayOrientation(context, 1));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    private static CameraConfig config(Resolution max, Resolution def) {
        return (CameraConfig) Proxy.newProxyInstance(CameraConfig.class.getClassLoader(), new Class<?>[] {CameraConfig.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getMaxSize")) {
                        return max;
                    }
                    if (method.getName().equals("getDefaultSize")) {
                        return def;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}

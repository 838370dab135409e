/*
 * Checks Activity_Splash on its own, without AppTestSupport's setup. The background image must pan
 * over time, and the screen must ask for storage write permission. Once that is granted, the
 * screen must create the work folder with four subfolders and open Activity_Login only after about
 * three seconds.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;

import com.flaviofaria.kenburnsview.KenBurnsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void startAsksForStorageMakesTheWorkFolderAndOpensLoginAfterThreeSeconds() throws Exception {
        Activity_Splash splash = Robolectric.setupActivity(Activity_Splash.class);

        KenBurnsView background = splash.findViewById(R.id.images_background);
        assertNotNull(background.getDrawable());
        // Drawing onto a bitmap-backed canvas lets the view update its image matrix. Two draws 200
        // ms apart must give different matrices, which shows the pan moves with time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888));
        background.draw(canvas);
        Matrix first = new Matrix(background.getImageMatrix());
        Thread.sleep(200);
        background.draw(canvas);
        assertNotEquals(first, background.getImageMatrix());

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded in the shadow application first, so a permission check made while
        // handling the result agrees with the granted result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        File folder = new File(Environment.getExternalStorageDirectory(), "Tai Survey");
        for (String child : new String[]{"Imagenes", "Respaldo", "Log", "PDF"}) {
            assertTrue(child, new File(folder, child).isDirectory());
        }
        // The only start so far is the intent that requestPermissions records. Login must not
        // start before the delay ends.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Waits past the three-second delay in real time. The test then expects Login to have
        // started without idling the looper.
        Thread.sleep(3500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
    }
}

package com.callavia.callavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app under Robolectric, which stands in for Android and the GPU: builds
 * OFCApplication and OFCActivity through create, start and resume, then does what the GL thread
 * would (Robolectric has no EGL), and prints what reached the engine stand-in, the preferences and
 * the views. System properties: link (the intent's data), push (the EXTRA_LINK_PROPERTY extra),
 * width and height (the surface, 1080 x 1920 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Runs the renderer's callbacks on the GL thread, as a surface would, and waits for them. */
    static void surface(OFCView view, int width, int height, int frames) throws InterruptedException {
        GLSurfaceView.Renderer renderer = view.m_renderer;
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
            for (int i = 0; i < frames; i++) {
                renderer.onDrawFrame(null);
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the GL thread ran nothing");
        }
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link");
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        String push = System.getProperty("push");
        if (push != null) {
            intent.putExtra(Constants.EXTRA_LINK_PROPERTY, push);
        }
        OFCActivity activity = Robolectric.buildActivity(OFCActivity.class, intent)
                .create().start().resume().visible().get();
        surface(activity.mView, Integer.getInteger("width", 1080), Integer.getInteger("height", 1920), 2);
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== engine calls");
        for (String call : ShadowOFCLib.calls()) {
            System.out.println(call);
        }
        System.out.println("render x" + ShadowOFCLib.renders.get() + ", step x" + ShadowOFCLib.steps.get());
        System.out.println("== preferences");
        System.out.println(OFCLib.preferences.getAll());
        System.out.println(activity.getSharedPreferences(Constants.PREFERENCES, 0).getAll());
        System.out.println("== views in openglView");
        RelativeLayout layout = activity.findViewById(R.id.openglView);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            System.out.println(child.getClass().getSimpleName() + " "
                    + (child.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    + " " + child.getWidth() + "x" + child.getHeight());
        }
    }
}

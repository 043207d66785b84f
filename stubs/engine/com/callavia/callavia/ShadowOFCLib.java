/*
 * Replaces OFCLib's native methods with Robolectric shadows that do no engine work. Most append a
 * name(arg, arg) line to the shared calls list under its lock, while step and render only bump
 * counters; tests read and reset both through calls() and clear().
 */
package com.callavia.callavia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native engine "ofc" (C++ engine and renderer, not in this repository): a
 * Robolectric shadow of OFCLib that loads no library and makes no engine decisions. Each native
 * call is recorded in order as "name(arg, arg)"; step and render, called every frame, are counted.
 */
@Implements(OFCLib.class)
public class ShadowOFCLib {
    public static final List<String> calls = new ArrayList<>();
    public static final AtomicInteger steps = new AtomicInteger();
    public static final AtomicInteger renders = new AtomicInteger();

    static void record(String name, Object... args) {
        String call = name + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The calls recorded so far, as a copy that later calls leave alone. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
        steps.set(0);
        renders.set(0);
    }

    /**
     * An empty body here means Robolectric runs none of OFCLib's own static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation protected static void init(String paks, String language) { record("init", paks, language); }
    @Implementation protected static void inituserdefaults() { record("inituserdefaults"); }
    @Implementation protected static void resize(int width, int height, int topInset, boolean wasInBackground) { record("resize", width, height, topInset, wasInBackground); }
    @Implementation protected static void render() { renders.incrementAndGet(); }
    @Implementation protected static void pause() { record("pause"); }
    @Implementation protected static void resume() { record("resume"); }
    @Implementation protected static void free() { record("free"); }
    @Implementation protected static void step() { steps.incrementAndGet(); }
    @Implementation protected static void touchdown(int id, int x, int y, float pressure) { record("touchdown", id, x, y, pressure); }
    @Implementation protected static void touchmove(int id, int x, int y, float pressure) { record("touchmove", id, x, y, pressure); }
    @Implementation protected static void touchup(int id, int x, int y, float pressure) { record("touchup", id, x, y, pressure); }
    @Implementation protected static void postnotification(String notification) { record("postnotification", notification); }
    @Implementation protected static void postnotificationwithint(String notification, int intval) { record("postnotificationwithint", notification, intval); }
    @Implementation protected static void notificationstring(String notification, String value) { record("notificationstring", notification, value); }
    @Implementation protected static void reload() { record("reload"); }
    @Implementation protected static void uinotificationstring(int notify, String value) { record("uinotificationstring", notify, value); }
    @Implementation protected static void uinotificationint(int notify, int value) { record("uinotificationint", notify, value); }
    @Implementation protected static void resumeSound() { record("resumeSound"); }
    @Implementation protected static void pauseSound() { record("pauseSound"); }
    @Implementation protected static void setkeyboardheight(int height) { record("setkeyboardheight", height); }
    @Implementation protected static void ontextfieldinput(String text) { record("ontextfieldinput", text); }
    @Implementation protected static void changelanguage(int langindex) { record("changelanguage", langindex); }
    @Implementation protected static void addpushnotification(String link, boolean newLaunch) { record("addpushnotification", link, newLaunch); }
    @Implementation protected static void savepushnotification() { record("savepushnotification"); }
    @Implementation protected static void backpressed() { record("backpressed"); }
    @Implementation protected static void webviewcallback(String callback, String parameters) { record("webviewcallback", callback, parameters); }
}

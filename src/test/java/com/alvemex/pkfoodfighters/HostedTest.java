package com.alvemex.pkfoodfighters;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import host.Console;
import host.PlayFabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Hosts the activity as the start does, on a new device, and reads the native callbacks' lines. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    protected ActivityController<PopKartsActivity> controller;
    protected PopKartsActivity activity;

    @Before
    public void host() throws IOException {
        PlayFabServer.start();
        setAndroidId(UUID.randomUUID().toString());
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        controller = Robolectric.buildActivity(PopKartsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    protected void setAndroidId(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Calls into the activity from the game's thread; returns the callback lines printed meanwhile. */
    protected List<String> call(Runnable call) throws InterruptedException {
        printed.reset();
        Console.callAsGame(call);
        return printedLines();
    }

    private List<String> printedLines() {
        String text = printed.toString().trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\n"));
    }

    /** The screen the last call opened for result, or null. */
    protected Intent openedScreen() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers an opened screen with OK or cancel, as the start does. */
    protected List<String> answer(Intent screen, boolean ok) throws InterruptedException {
        printed.reset();
        Console.answer(activity, screen, ok);
        return printedLines();
    }

    protected String loginAsGuest() throws InterruptedException {
        List<String> lines = call(activity::loginAsGuest);
        return lines.get(0).substring(lines.get(0).lastIndexOf(' ') + 1);
    }
}

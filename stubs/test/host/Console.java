// Stand-in for the native game: hosts PopKartsActivity in Robolectric beside the PlayFab
// stand-in, then reads typed lines "method arg..." and calls that activity method by name from a
// thread of its own, as the game would. stubs/start runs it; README tells the lines it takes.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;

import com.alvemex.pkfoodfighters.PopKartsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs action on the main thread, then lets the main looper and the threads it started finish. */
    public static void settle(Runnable action) throws InterruptedException {
        Set<Thread> before = threads();
        action.run();
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : threads()) {
                if (!before.contains(thread) && !thread.isDaemon()) {
                    thread.join(20);
                    busy = true;
                }
            }
            // A thread that ended after the idle above may have posted to the main looper.
        } while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Calls into the activity from a thread of its own, as the game does, and settles. */
    public static void callAsGame(Runnable call) throws InterruptedException {
        settle(() -> new Thread(call, "game").start());
    }

    /** Answers a screen opened for result: OK returns the screen's own intent as the data. */
    public static void answer(Activity activity, Intent screen, boolean ok) throws InterruptedException {
        settle(() -> shadowOf(activity).receiveResult(screen,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? screen : null));
    }

    /**
     * The started threads of the main thread's group, where the threads of the game and of the
     * activity run; a thread is listed here from its start, not only once it runs.
     */
    private static Set<Thread> threads() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[group.activeCount() + 16];
        return new HashSet<>(Arrays.asList(threads).subList(0, group.enumerate(threads)));
    }

    @Test
    public void session() throws Exception {
        PlayFabServer.start();
        String androidId = System.getenv().getOrDefault("ANDROID_ID", "5f3a9c0d2b7e4a11");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ActivityController<PopKartsActivity> controller = Robolectric.buildActivity(PopKartsActivity.class).setup();
        controller.windowFocusChanged(true);
        PopKartsActivity activity = controller.get();
        System.out.println("PopKartsActivity is up, ANDROID_ID " + androidId
                + ". Type: method arg..., or setReadOnlyData <playFabId> <key> <value>.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                if (words[0].isEmpty())
                    continue;
                if (words[0].equals("setReadOnlyData")) {
                    String[] parts = rest.split("\\s+", 3);
                    PlayFabServer.setReadOnlyData(parts[0], parts[1], parts[2]);
                    System.out.println("written");
                    continue;
                }
                Method method = find(words[0]);
                Object[] arguments = arguments(method.getParameterTypes(), rest);
                callAsGame(() -> invoke(activity, method, arguments));
                Intent screen = shadowOf(activity).getNextStartedActivity();
                if (screen != null) {
                    System.out.println("screen opened for result: " + screen.getAction() + " (answer ok or cancel)");
                    String answer = in.readLine();
                    boolean ok = answer != null && answer.trim().equals("ok");
                    answer(activity, screen, ok);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static Method find(String name) {
        for (Method method : PopKartsActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("PopKartsActivity has no method " + name);
    }

    /** Converts the words to the parameter types; the last String takes the rest of the line. */
    private static Object[] arguments(Class<?>[] types, String rest) {
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String[] words = i == types.length - 1 && types[i] == String.class ? new String[] {rest} : rest.split("\\s+", 2);
            rest = words.length > 1 ? words[1] : "";
            String word = words[0];
            arguments[i] = types[i] == int.class ? (Object) Integer.parseInt(word)
                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                    : word.equals("null") ? null : word;
        }
        return arguments;
    }

    private static void invoke(PopKartsActivity activity, Method method, Object[] arguments) {
        try {
            Object value = method.invoke(activity, arguments);
            if (value instanceof AudioTrack) {
                AudioTrack track = (AudioTrack) value;
                value = "AudioTrack " + track.getSampleRate() + " Hz, " + track.getChannelCount()
                        + " channels, encoding " + track.getAudioFormat() + ", play state " + track.getPlayState();
            }
            if (method.getReturnType() != void.class)
                System.out.println(value);
        } catch (InvocationTargetException e) {
            System.out.println("error: " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

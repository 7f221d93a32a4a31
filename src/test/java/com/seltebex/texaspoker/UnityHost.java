/*
 * Acts as a command-line harness. main runs the single test through JUnit and exits with 0 or 1,
 * and that test reads plug-in calls from standard input until the input ends. Each non-blank line
 * is echoed, sent by reflection to ToolsPlugin.Instance() or UnityPlugin.instance(), and followed
 * by a main looper idle. After each line it prints the Unity messages logged since the line before
 * and every activity the game activity started. The output is therefore a transcript of each call
 * and its effects.
 */
package com.seltebex.texaspoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.seltebex.texaspoker.purchase.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity host's part, and no more, under Robolectric (the Android host): the game's activity,
 * UnityPlayer.currentActivity, and the game scripts' calls read from standard input, one a line:
 * Class|method|arg|arg... with Class ToolsPlugin or UnityPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            // Failures go to standard output as stack traces, where the transcript also goes.
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Counts the Unity log entries already printed; the log is never cleared here, so each
        // line prints only the new tail.
        int shown = 0;
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines are skipped without being echoed.
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The limit -1 keeps trailing empty fields, so "UnityPlugin|setCountry|" passes an
                // empty string as its single argument.
                call(line.split("\\|", -1));
            } catch (Exception e) {
                // An exception thrown by the plug-in method itself arrives wrapped in
                // InvocationTargetException, whose own message is usually null. Reading still
                // continues with the next line.
                System.out.println("error: " + e.getMessage());
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            for (; shown < logs.size(); shown++) {
                System.out.println("Unity: " + logs.get(shown).msg);
            }
            Intent started;
            // Drains every queued started activity. It prints the action and data, plus the short
            // class name and extras when present.
            while ((started = shadowOf(game).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getAction() + " " + started.getData()
                        + (started.getComponent() != null ? " " + started.getComponent().getShortClassName() : "")
                        + (started.getExtras() != null ? " " + started.getExtras() : ""));
            }
        }
    }

    private static void call(String[] parts) throws Exception {
        Object target;
        if ("ToolsPlugin".equals(parts[0])) {
            target = ToolsPlugin.Instance();
        } else if ("UnityPlugin".equals(parts[0])) {
            target = UnityPlugin.instance();
        } else {
            throw new IllegalArgumentException("unknown class " + parts[0]);
        }
        if (parts.length < 2) {
            throw new IllegalArgumentException("no method");
        }
        // Uses the first public method, inherited ones included, whose name and parameter count
        // match. Overloads with equal counts are not told apart, and getMethods gives no fixed
        // order.
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(parts[1]) || types.length != parts.length - 2) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String a = parts[i + 2];
                // Only boolean, int and long parameters are converted, and every other type gets
                // the raw string. For example, "yes" for a boolean becomes false, and "x" for an
                // int throws NumberFormatException.
                args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(a)
                        : types[i] == int.class ? (Object) Integer.parseInt(a)
                        : types[i] == long.class ? (Object) Long.parseLong(a) : a;
            }
            Object result = m.invoke(target, args);
            // Runs work the call posted to the main thread, so its Unity messages and started
            // activities show up for this line.
            shadowOf(Looper.getMainLooper()).idle();
            // Only non-void methods print a result, and a null return prints "= null".
            if (m.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no method " + parts[0] + "." + parts[1] + " with " + (parts.length - 2) + " arguments");
    }
}

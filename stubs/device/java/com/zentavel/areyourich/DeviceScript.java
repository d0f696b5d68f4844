/*
 * The README's run command: plays a script of a player's actions on the game, on the phone
 * stand-in (Device) under Robolectric, with the platform stand-in started on 127.0.0.1 and saved
 * in the game's server setting before launch. One command a line, read as a stream so it can
 * come through a pipe while the game runs; after each command one line tells what the screen
 * shows. Started by stubs/device/run [FILE]: with no FILE (or "-") it reads standard input.
 */
package com.zentavel.areyourich;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the game on one fixed screen, 360 by 640 dp in portrait at xxhdpi, not on a
 * real phone's screen, so the tap and drag coordinates in a script hold for that size only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class DeviceScript {

    private static final String[] SCREENS = { "SPLASH", "HOME", "SHOP", "RANKINGS", "ACCOUNT", "SETTINGS" };

    /** Runs the script under Robolectric's test runner, which hosts the game. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("script", args[0]);
        Result result = new JUnitCore().run(DeviceScript.class);
        for (Failure f : result.getFailures()) System.out.println("! " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script", "-");
        PlatformServer server = PlatformServer.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(script.isEmpty() || "-".equals(script)
                ? System.in : new FileInputStream(script), StandardCharsets.UTF_8))) {
            Device d = Device.launch(server);
            say("launch (platform at " + server.url() + ")", d);
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                String cmd = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (cmd.isEmpty()) continue;
                try {
                    String note = run(d, cmd);
                    // The replies a command set off (several round trips at most) come in meanwhile.
                    d.pump(400);
                    say(cmd + note, d);
                } catch (Exception | AssertionError e) {
                    System.out.println("? " + cmd + ": skipped, " + e.getMessage());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Carries out one command; returns a note for its line, or "". */
    private static String run(Device d, String cmd) throws Exception {
        String[] w = cmd.split("\\s+");
        String rest = cmd.substring(w[0].length()).trim();
        if (w[0].matches("type|ok|cancel|item") && d.dialog() == null) throw new IllegalStateException("no dialog is open");
        switch (w[0] + "/" + (w.length - 1)) {
            case "tap/2": d.tap(num(w[1]), num(w[2])); break;
            case "drag/4": d.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4])); break;
            case "ok/0": d.ok(); break;
            case "cancel/0": d.cancel(); break;
            case "item/1": d.item(Integer.parseInt(w[1])); break;
            case "back/0": d.back(); break;
            case "home/0": d.home(); break;
            case "open/0": d.open(); break;
            case "wait/1": d.frames(num(w[1])); break;
            case "shot/1": shot(d, w[1]); break;
            case "job/0": return job(d);
            default:
                if (w[0].equals("type")) d.type(rest);
                else if (w[0].equals("google") && w.length >= 3) d.google(w[1], cmd.split("\\s+", 3)[2]);
                else throw new IllegalArgumentException("unknown command or wrong arguments");
        }
        return "";
    }

    private static float num(String s) {
        return Float.parseFloat(s);
    }

    private static void shot(Device d, String file) throws Exception {
        Bitmap screen = d.screen();
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The system runs the scheduled sync job, as after its 12 hours. */
    private static String job(Device d) {
        CloudSyncJobService job = d.runSyncJob();
        if (job == null) return " (nothing to upload)";
        return shadowOf(job).getIsRescheduleNeeded() ? " (upload failed, retry asked)" : " (uploaded)";
    }

    private static void say(String cmd, Device d) {
        VaultWorld w = d.world();
        StringBuilder sb = new StringBuilder("> ").append(cmd).append(" | ");
        synchronized (w) {
            sb.append(SCREENS[w.screen]).append(w.showOnboarding ? " +GUIDE " + (w.onboardingSlide + 1) + "/3" : "")
                    .append(" | ").append(String.format(Locale.US, "%,d", w.wealthScore)).append(" tokens, ")
                    .append(w.getTierName())
                    .append(" | ").append(w.api.isLoggedIn() ? "@" + w.api.getUsername()
                            + (w.api.isOnlineSession() ? " online" : " offline google") : "guest");
            if (w.toastTimer > 0) sb.append(" | toast \"").append(w.toastBanner).append('"');
        }
        AlertDialog dialog = d.dialog();
        if (dialog != null) {
            TextView title = Device.find(dialog.getWindow().getDecorView(), TextView.class, t -> t.getText().length() > 0);
            EditText field = d.field();
            sb.append(" | dialog \"").append(title == null ? "" : title.getText()).append('"');
            if (field != null) sb.append(" field \"").append(field.getText()).append("\" hint \"").append(field.getHint()).append('"');
            if (d.list() != null) sb.append(" list ").append(d.list().getAdapter().getCount());
        }
        Intent last = d.lastIntent();
        if (last != null) {
            sb.append(" | started ").append(last.getAction());
            Intent inner = last.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (last.getData() != null) sb.append(' ').append(last.getData());
            else if (inner != null) sb.append(" \"").append(inner.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        }
        System.out.println(sb);
    }
}

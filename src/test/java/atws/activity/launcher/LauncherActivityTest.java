package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.image.StartupActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app.CrashHandler;

/** The launcher's crash report screen: a pending crash report or an init error keeps the user there. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @After
    public void tearDown() {
        TwsApp.getInstance().setInitError(null);
        CrashHandler.deleteCrashReport();
    }

    private static LauncherActivity startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    @Test
    public void recentCrashReportKeepsTheCrashScreenUntilContinue() throws Exception {
        // The report as CrashHandler.uncaughtException writes it, in the app's files dir.
        File report = new File(TwsApp.getInstance().getFilesDir(), CrashHandler.CRASH_REPORT_FILE);
        try (FileWriter out = new FileWriter(report)) {
            out.write("Crash in thread main at " + System.currentTimeMillis() + "\njava.lang.IllegalStateException: boom\n");
        }
        assertTrue(CrashHandler.hasRecentCrash());

        LauncherActivity launcher = startLauncher();
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());

        launcher.findViewById(R.id.continueButton).performClick();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void initErrorCopyButtonPutsTheVersionOnTheClipboard() {
        TwsApp.getInstance().setInitError(new IllegalStateException("init failed"));
        LauncherActivity launcher = startLauncher();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.copyAndEmailPanel).getVisibility());

        launcher.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text, text.contains("8.4.772"));
    }

    @Test
    public void initErrorEmailButtonStartsAnErrorReportEmail() {
        TwsApp.getInstance().setInitError(new IllegalStateException("init failed"));
        LauncherActivity launcher = startLauncher();
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());

        launcher.findViewById(R.id.emailButton).performClick();
        Intent email = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(email);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.startsWith("Error report on Android ") && subject.contains("8.4.772"));
    }
}

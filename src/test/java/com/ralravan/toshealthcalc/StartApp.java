/*
 * Launches Main and reports what it shows. The test installs the game package, writes its file,
 * starts Main, makes it visible and waits for the tower map to fill. It then draws the window's
 * decor view into a bitmap, writes that as a PNG, and prints the title, each visible text and the
 * stored game package and tower list. It runs either through main or as a JUnit test.
 */
package com.ralravan.toshealthcalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do: the launcher activity Main, against the replacement server, on a
 * device with the game's stand-in package and preferences file (under $SU_DATA_DIR).
 * Saves the screen to target/start.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    public static void main(String[] args) {
        // Robolectric is told not to use preinstrumented jars, and this has to be set before JUnit
        // starts it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when the test passed, so a script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // the device has the game (a stand-in package) and its preferences file for auto-calc
        installGame("com.madhead.tosgame");
        writeGameFile("com.madhead.tosgame", 42, 60, System.currentTimeMillis() / 1000 - 120);
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // The screen is drawn only once CachedDetails holds towers, so the picture shows the
        // loaded data.
        waitFor(() -> !CachedDetails.getInstance(context).getTowerMap().isEmpty());
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the layout done by setup and visible.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main started; screen saved to " + png.getAbsolutePath());
        System.out.println("Title: " + main.getActionBar().getTitle());
        printTexts(decor);
        System.out.println("Game package: " + SettingsActivity.getTosPackage(context));
        System.out.println("Towers from the server: " + SettingsActivity.getTowerList(context));
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
     * children. A TextView prints its text, or its hint in parentheses when the text is empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                System.out.println("  " + tv.getText());
            } else if (tv.getHint() != null) {
                System.out.println("  (" + tv.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.dianping.wed.start;


import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric against the server stand-in, prints the screen and, where the machine
 * can draw (linux x86_64), writes target/screen.png. `mvn -Pstart test [-Droute=dpwed://setting]`.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + server.url());
        String route = System.getProperty("route", "");
        Activity activity = route.isEmpty()
                ? Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()
                : open(route).get();
        settle();
        waitForPictures(activity.getWindow().getDecorView());
        printScreen(activity);
    }

    /** Pictures are decoded off the main thread after their download: waits (10 s at most) until every picture shows. */
    static void waitForPictures(View root) {
        waitFor(() -> !missingPicture(root));
    }

    private static boolean missingPicture(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof DPNetworkImageView && ((DPNetworkImageView) view).getDrawable() == null) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (missingPicture(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the screen's title, then every visible text in order: list rows start with "-- row N",
     * buttons show as [their texts] (or [name] when they have none), then a dialog on top, if any.
     */
    public static void printScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ==");
        for (String line : lines(root)) {
            System.out.println(line);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            for (String line : lines(dialog.getWindow().getDecorView())) {
                System.out.println(line);
            }
        }
        String arch = System.getProperty("os.arch");
        if ("amd64".equals(arch) || "x86_64".equals(arch)) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    static List<String> lines(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, "");
        return out;
    }

    private static void collect(View view, List<String> out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean button = view.isClickable() && !(view.getParent() instanceof AbsListView);
        if (button && !(view instanceof AbsListView)) {
            // a button: its own or its children's texts in brackets, else its name; (selected) for a chosen tab
            List<String> texts = texts(view);
            out.add(indent + "[" + (texts.isEmpty() ? name(view) : String.join(" ", texts)) + "]"
                    + (view.isSelected() ? " (selected)" : ""));
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof AbsListView;
            int row = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (list && child.getVisibility() == View.VISIBLE && !lines(child).isEmpty()) {
                    out.add(indent + "-- row " + (++row));
                }
                collect(child, out, list ? indent + "   " : indent);
            }
        }
    }

    /** A field's hint, else a button's content description, else its id name, else its tag, else "button". */
    private static String name(View view) {
        if (view instanceof TextView && ((TextView) view).getHint() != null) {
            return ((TextView) view).getHint().toString();
        }
        if (view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // an id made in code
            }
        }
        return view.getTag() instanceof String ? (String) view.getTag() : "button";
    }
}

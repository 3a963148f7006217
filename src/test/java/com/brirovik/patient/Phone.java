/*
 * Models the phone around the app under Robolectric, with a stack of Screen records as the task's
 * back stack and its first element on top. Each settle round idles the main looper for 50 ms, then
 * step() takes the activities and services the app asked to start and starts them through start().
 * It also pops finished activities and hands their results to the caller. Starts no activity of
 * the app takes are recorded as outside, and reply() can answer one later. find, text, run and
 * screen read and touch the visible view tree, searching the dialog, then the pop-up, then the top
 * activity.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;
import stubserver.StubServer;

/**
 * The phone's part, for the start command and the tests: launches the app as Android does (its
 * Application, then the launcher activity), starts the activities and services that it asks for,
 * hands back results, runs the main looper in step with real time, and reads and touches the screen.
 */
public final class Phone {

    /**
     * One activity on the back stack, with the activity that asked for it and its request code,
     * which is -1 when no result is wanted. step() uses both to hand the result back when the
     * activity finishes.
     */
    private static final class Screen {
        ActivityController<?> controller;
        Activity caller;
        int requestCode;

        Activity activity() {
            return (Activity) controller.get();
        }
    }

    /**
     * The back stack, top first: getFirst is the visible activity and addFirst pushes.
     */
    private final LinkedList<Screen> stack = new LinkedList<Screen>();
    /**
     * Intent URIs of starts no activity of this app takes, kept until screen() prints and clears
     * them.
     */
    private final List<String> outside = new ArrayList<String>();
    /**
     * Only the latest outside start that wants a result is kept here, with its caller; reply()
     * answers it and clears it.
     */
    private IntentForResult pendingOutside;
    private Activity pendingCaller;
    /**
     * The toast that screen() printed last, so each toast is printed only once.
     */
    private String lastToast;

    /**
     * Starts the server, mounts external storage and registers Hardware.MediaScanner for the
     * MediaStore authority, so the app's MediaStore calls reach it. This happens before launch,
     * and every new Phone registers a fresh scanner.
     */
    public Phone() throws Exception {
        StubServer.ensureStarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Hardware.MediaScanner scanner = new Hardware.MediaScanner();
        scanner.attachInfo(app(), media);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** How many reports the app's crash handler has written: a worker thread that threw. */
    public static int crashReports() {
        // Crash reports are files in the app's files directory whose names start with crash-.
        // listFiles answers null when the directory cannot be listed, which counts as 0.
        File[] crashes = app().getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        return crashes == null ? 0 : crashes.length;
    }

    /** Taps the launcher icon. */
    public Phone launch() {
        // The first launcher activity the package manager finds is started as a new task with
        // request code -1, so nothing waits for its result; settle(400) lets its first posted work
        // run.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo ri = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main, -1, null);
        settle(400);
        return this;
    }

    /** A patient account, made through the server's register paths, signed in on the login screen. */
    public Phone signIn(String mobile, String password) throws Exception {
        // The account is made before launch so the login request can find it. settle(1500) gives
        // the login answer time, and the caller waits for the next screen.
        register(mobile, password);
        launch();
        run("type login_accountno " + mobile);
        run("type login_password " + password);
        return run("tap login_btn_submit").settle(1500);
    }

    /** Makes a patient account through the server's register paths (the code read from the SMS stand-in). */
    public static void register(String mobile, String password) throws Exception {
        // The send-code call must answer ACK; otherwise the number is taken, and the account is
        // not made twice. The code is read back from the server's store and checked, then the
        // profile call sets password and name.
        if (!"ACK".equals(post("sendMobileValidateCode", "mobile=" + mobile + "&opt=register").get("errorCode").getAsString())) {
            throw new IllegalStateException("account " + mobile + " exists");
        }
        post("checkValiateCode", "mobile=" + mobile + "&validateCode=" + StubServer.ensureStarted().store.smsCode(mobile));
        post("updatePatient", "mobile=" + mobile + "&password=" + password + "&fullName=" + URLEncoder.encode("张三", "UTF-8") + "&sex=" + URLEncoder.encode("男", "UTF-8"));
        // commit() writes the preference synchronously, so it is in place before launch.
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("newfirstuse", false).commit();
    }

    /** Calls the stub server as the app does, for a test's own set-up. */
    public static JsonObject post(String action, String form) throws Exception {
        StubServer.ensureStarted();
        // The form goes as a UTF-8 body; the answer must be a JSON object, or the parse throws.
        HttpURLConnection c = (HttpURLConnection) new URL("http://im.example/gateway/" + action + ".action").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Lets the app run until done holds (a server's answer may take a while on a busy machine), at most 10 s. */
    public Phone until(Callable<Boolean> done) throws Exception {
        // settle(100) with its 400 ms quiet period makes each round last at least 400 ms, so done
        // is checked about every half second. After 10 s this returns without failing, and callers
        // assert themselves.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.call(); ) settle(100);
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.getFirst().activity();
    }

    /** The class name of the activity on top. */
    public String topName() {
        return top() == null ? null : top().getClass().getSimpleName();
    }

    /** The text of the visible view with that id name or text. */
    public String text(String id) {
        // Throws IllegalArgumentException when no visible view matches, and ClassCastException
        // when the match is not a TextView.
        return ((TextView) find(id)).getText().toString();
    }

    /** Lets the app run until the activity is on top (at most 10 s), and checks that it is. */
    public Phone untilTop(String activity) throws Exception {
        until(() -> activity.equals(topName()));
        assertEquals(activity, topName());
        return this;
    }

    /** Lets the app run until the last toast says text (at most 10 s), and checks that it does. */
    public Phone untilToast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        return this;
    }

    /** Runs one typed command (README) and settles. */
    public Phone run(String command) throws Exception {
        // The split keeps at most three words, so the last may hold spaces: "type name_et A B"
        // types "A B", and "row listview 0 X" leaves "0 X" for row() to split again. launch, wait
        // and shot return before the 300 ms settle that follows the other commands.
        String[] w = command.trim().split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "", rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "screen": break;
            // tap climbs from the found view to its nearest clickable ancestor, so a label inside
            // a clickable layout clicks the layout.
            case "tap": clickable(find(arg)).performClick(); break;
            case "type": ((EditText) find(arg)).setText(rest); break;
            case "row": row(arg, rest, false); break;
            case "longrow": row(arg, rest, true); break;
            case "hold": hold(find(arg), Long.parseLong(rest)); break;
            // launch closes every screen first, so the app starts again on an empty stack with its
            // stored data kept.
            case "launch": leave(); launch(); return this;
            case "wheel": ((WheelView) find(arg)).setCurrentItem(Integer.parseInt(rest)); break;
            case "back": back(); break;
            case "link": link(arg); break;
            case "reply": reply(new File(arg)); break;
            case "wait": settle(Long.parseLong(arg)); return this;
            case "shot": shot(new File(arg)); return this;
            default: throw new IllegalArgumentException("unknown command: " + w[0]);
        }
        settle(300);
        return this;
    }

    private void start(Intent intent, int requestCode, Activity caller) {
        PackageManager pm = app().getPackageManager();
        ComponentName c = intent.getComponent();
        // An intent without a component is matched against the manifest, and the loop keeps the
        // last match.
        if (c == null) {
            for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
        ActivityInfo info = null;
        try {
            info = c == null ? null : pm.getActivityInfo(c, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity of this app
        }
        // A start no activity here takes is recorded as outside, and kept for reply() when it
        // wants a result.
        if (info == null) {
            outside.add(intent.toUri(0));
            if (requestCode >= 0) {
                pendingOutside = new IntentForResult(intent, requestCode);
                pendingCaller = caller;
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen old = null;
        // The stack is walked top first, so old ends up as the deepest instance of the class.
        for (Screen s : stack) if (s.activity().getClass() == cls) old = s;
        // The existing instance is reused for singleTask, singleInstance or CLEAR_TOP, and for
        // singleTop only when it is already on top.
        boolean reuse = old != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && old == stack.getFirst()));
        // CLEAR_TASK destroys every screen before the new one starts.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.removeFirst().controller.pause().stop().destroy();
        }
        Screen prev = stack.isEmpty() ? null : stack.getFirst();
        // Reuse pops and destroys everything above old, restarts old if it was covered, and hands
        // it the new intent through onNewIntent before resuming.
        if (reuse) {
            while (stack.getFirst() != old) stack.removeFirst().controller.pause().stop().destroy();
            if (prev != old) old.controller.restart();
            old.controller.newIntent(intent).resume();
            return;
        }
        // A new activity follows Android's order: the old top pauses, setup() creates, starts and
        // resumes the new one, then the old top stops.
        if (prev != null) prev.controller.pause();
        Screen s = new Screen();
        s.caller = caller;
        s.requestCode = requestCode;
        s.controller = Robolectric.buildActivity(cls, intent).setup();
        stack.addFirst(s);
        if (prev != null) prev.controller.stop();
    }

    /** Starts what was asked for and closes what finished; true if anything changed. */
    private boolean step() {
        // Returns whether anything started or closed, which settle() uses to restart its quiet
        // period.
        boolean moved = false;
        Activity top = top();
        List<IntentForResult> asked = new ArrayList<IntentForResult>();
        // add(0, …) reverses the order in which the shadow hands out the starts, and they start in
        // that reversed order. Every one gets the activity on top when the step began as its
        // caller.
        for (IntentForResult i; (i = shadowOf(app()).getNextStartedActivityForResult()) != null; ) asked.add(0, i);
        shadowOf(app()).clearNextStartedActivities();
        for (IntentForResult i : asked) {
            start(i.intent, i.requestCode, top);
            moved = true;
        }
        // Started services run at once on this thread: created, then given one startCommand. A
        // class that cannot be loaded is reported as an outside start.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                outside.add("service " + i.toUri(0));
            }
            moved = true;
        }
        // Finished activities are popped from the top one by one. The result goes back only when
        // the activity beneath is the one that asked for it, and that activity is then restarted
        // and resumed.
        while (!stack.isEmpty() && stack.getFirst().activity().isFinishing()) {
            Screen s = stack.removeFirst();
            s.controller.pause().stop().destroy();
            Screen under = stack.isEmpty() ? null : stack.getFirst();
            if (under != null) {
                if (s.requestCode >= 0 && s.caller == under.activity()) {
                    shadowOf(under.activity()).callOnActivityResult(s.requestCode,
                            shadowOf(s.activity()).getResultCode(), shadowOf(s.activity()).getResultIntent());
                }
                under.controller.restart().resume();
            }
            moved = true;
        }
        // Finished activities below the top leave quietly: they are destroyed, with no result and
        // nothing resumed.
        for (Screen s : new ArrayList<Screen>(stack)) {
            if (s != stack.getFirst() && s.activity().isFinishing()) {
                stack.remove(s);
                s.controller.destroy();
            }
        }
        return moved;
    }

    /** Runs the main looper in step with real time for at least ms, then until nothing moves. */
    public Phone settle(long ms) {
        return settle(ms, 400);
    }

    /**
     * The loop ends once at least ms has passed and nothing moved for quietFor, or after 15 s in
     * any case. Each round advances the main looper's clock by 50 ms and sleeps 50 ms of real
     * time, so network threads move on. Example: settle(300) with the default 400 ms quiet ends at
     * about 400 ms if nothing moves, but a start at 350 ms pushes the end to about 750 ms.
     */
    private Phone settle(long ms, long quietFor) {
        long start = System.currentTimeMillis(), quiet = start;
        while (true) {
            long now = System.currentTimeMillis();
            if (now - start >= ms && now - quiet >= quietFor || now - start > 15000) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (step()) quiet = System.currentTimeMillis();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        // Only the latest dialog and pop-up count, and only while showing. The order here, dialog,
        // pop-up, activity, sets which one find() searches first.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        if (p != null && p.isShowing()) roots.add(p.getContentView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The visible view whose id name or text is the given one: dialog and pop-up first. */
    public View find(String key) {
        // Returns the first match in roots() order, searched depth first; the error carries the
        // whole screen dump.
        for (View root : roots()) {
            View v = find(root, key);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no visible view " + key + "\n" + screen());
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A view matches by its id's entry name or by its exact text. AdapterView children are not
        // searched, so list rows go through row().
        if (key.equals(idName(v)) || v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View clickable(View v) {
        // Returns the view itself when no ancestor is clickable, so performClick still runs on it.
        View c = v;
        while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        return c.isClickable() ? c : v;
    }

    private static String idName(View v) {
        try {
            // Ids with no resource entry throw in getResourceEntryName and count as no name, as do
            // NO_ID and 0.
            return v.getId() == View.NO_ID || v.getId() == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Row N of the list as the list shows it (scrolled to when off the screen); "N ID" taps the view ID inside it. */
    private void row(String list, String nAndId, boolean longClick) {
        String[] w = nAndId.split("\\s+", 2);
        AdapterView<?> av = (AdapterView<?>) find(list);
        ListAdapter a = (ListAdapter) av.getAdapter();
        // N counts rows without headers, and the header count is added to reach the adapter
        // position; for example, row 0 of a list with one header is position 1.
        int pos = Integer.parseInt(w[0]) + (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getHeadersCount() : 0);
        // A row outside the shown children is selected to scroll there. If it is still not shown,
        // a detached view is built with getView and clicked.
        if (pos < av.getFirstVisiblePosition() || pos >= av.getFirstVisiblePosition() + av.getChildCount()) {
            av.setSelection(pos);
            settle(100);
        }
        int shown = pos - av.getFirstVisiblePosition();
        View row = shown >= 0 && shown < av.getChildCount() ? av.getChildAt(shown) : a.getView(pos, null, av);
        // With an id, the click goes to the nearest clickable (or long-clickable) view from the
        // match up to the row. Without one, the list gets an item click at the adapter position,
        // and a long click goes to the listener only when one is set.
        if (w.length > 1) {
            View v = find(row, w[1]);
            if (v == null) throw new IllegalArgumentException("no visible view " + w[1] + " in row " + w[0] + "\n" + screen());
            while (v != row && !(longClick ? v.isLongClickable() : v.isClickable())) v = (View) v.getParent();
            if (longClick) v.performLongClick(); else v.performClick();
        } else if (!longClick) {
            av.performItemClick(row, pos, a.getItemId(pos));
        } else if (av.getOnItemLongClickListener() != null) {
            av.getOnItemLongClickListener().onItemLongClick(av, row, pos, a.getItemId(pos));
        }
    }

    /** Presses the view, lets the app run ms of the phone's time, and lets go. */
    private void hold(View v, long ms) {
        // Touch points are the centre of the view in window coordinates.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        top().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A quietFor of 0 makes the hold end as soon as ms has passed, with the looper's clock
        // moving 50 ms per round. The up event keeps the down time, so both events form one
        // gesture.
        settle(ms, 0);
        top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user leaves the app: its screens, dialog and pop-up close; what the phone keeps stays. */
    private void leave() {
        // Dialog and pop-up are dismissed first, then each screen is finished if it is not
        // already, and destroyed. The app's files and preferences are untouched.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        if (p != null && p.isShowing()) p.dismiss();
        while (!stack.isEmpty()) {
            Screen s = stack.removeFirst();
            if (!s.activity().isFinishing()) s.activity().finish();
            s.controller.pause().stop().destroy();
        }
    }

    private void back() {
        // Back goes to the showing dialog, or else dismisses the pop-up, or else sends a key down
        // and up to the top activity. step() later pops that activity if it finished.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.onBackPressed();
            return;
        }
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        if (p != null && p.isShowing()) {
            p.dismiss();
            return;
        }
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void link(String url) {
        // Uses the first WebView in the top activity; the URL is loaded only when its
        // WebViewClient does not take it.
        WebView wv = (WebView) findType(top().getWindow().getDecorView(), WebView.class);
        if (!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url)) wv.loadUrl(url);
    }

    private static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findType(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Answers the pending outside request (a picker or the camera) with a picture file. */
    private void reply(File file) throws Exception {
        // For a camera request with EXTRA_OUTPUT, the picture is copied to that path and the
        // result carries no data; any other request gets the file's URI as its data. The caller
        // gets RESULT_OK and the request is cleared, so a second reply fails.
        if (pendingOutside == null) throw new IllegalStateException("nothing outside the app waits for an answer");
        Intent asked = pendingOutside.intent, data = new Intent();
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()) && out != null) {
            new File(out.getPath()).getParentFile().mkdirs();
            Files.copy(file.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            data.setData(Uri.fromFile(file.getAbsoluteFile()));
        }
        shadowOf(pendingCaller).callOnActivityResult(pendingOutside.requestCode, Activity.RESULT_OK, data);
        pendingOutside = null;
    }

    private void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap refuses 0, as for a window not laid
        // out; PNG ignores the quality of 100.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen as text: activity, visible views with id names and texts, list rows, dialog, toast, outside starts. */
    public String screen() {
        // screen() reports the toast, the outside starts and the speaker's sounds once and then
        // clears them, so a second call does not repeat them.
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(top() == null ? "(no activity)" : top().getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            // Every root but the last gets a label, with the first labelled as the dialog when one
            // shows. The last root is the activity unless none is on top, in which case it is
            // labelled too.
            if (i < roots.size() - 1 || top() == null) sb.append("-- ").append(i == 0 && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() ? "dialog" : "pop-up").append('\n');
            dump(roots.get(i), sb, "");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) sb.append("-- toast: ").append(toast).append('\n');
        lastToast = toast;
        for (String o : outside) sb.append("-- started outside the app: ").append(o).append('\n');
        outside.clear();
        for (String h : Hardware.Speaker.heard) sb.append("-- the speaker plays ").append(h).append('\n');
        Hardware.Speaker.heard.clear();
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // An empty EditText shows its hint in brackets, so the field still appears in the dump.
        if (v instanceof EditText && text.length() == 0) text = "[" + ((EditText) v).getHint() + "]";
        if (id != null || text != null && text.length() > 0) {
            sb.append(indent).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text != null && text.length() > 0) sb.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" (checked)");
            if (!v.isEnabled()) sb.append(" (disabled)");
            sb.append('\n');
        }
        if (v instanceof WebView) {
            // The WebView's shadow is Hardware.Browser. Its URL and title print on one line, and
            // each link prints as a line of the form link URL "text", which PayTest waits for.
            Hardware.Browser b = Shadow.extract(v);
            sb.append(indent).append("  page ").append(b.getUrl()).append(" \"").append(b.getTitle()).append("\"\n");
            for (java.util.Map.Entry<String, String> l : b.links().entrySet()) {
                sb.append(indent).append("  link ").append(l.getKey()).append(" \"").append(l.getValue()).append("\"\n");
            }
        }
        // List rows are built anew and numbered from 0 after the headers, the numbering the row
        // command takes; footers are left out.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            ListAdapter a = (ListAdapter) ((AdapterView<?>) v).getAdapter();
            int h = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getHeadersCount() : 0;
            int f = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getFootersCount() : 0;
            for (int i = h; i < a.getCount() - f; i++) {
                StringBuilder row = new StringBuilder();
                texts(a.getView(i, null, (ViewGroup) v), row);
                sb.append(indent).append("  row ").append(i - h).append(':').append(row).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb, indent + "  ");
        }
    }

    /**
     * Each non-empty visible text adds a space, then the text with newlines flattened, then " |".
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(' ').append(((TextView) v).getText().toString().replace('\n', ' ')).append(" |");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}

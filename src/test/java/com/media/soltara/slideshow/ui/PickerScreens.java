/*
 * Shared helpers for the picker tests. A host activity carries only the main_layout container,
 * open() adds a fragment to it on the back stack, and openFromHome starts from the launcher
 * instead. Other helpers switch the internet check on or off, end DownloadManager requests, and
 * send taps and long-press drags to RecyclerView rows. Every helper idles the paused main looper
 * after acting, so callers can assert straight away. The AsyncTask executor set in open() is
 * static, so it stays in force for the rest of the test.
 */
package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Executor;

/** Test helpers: a plain host with the app's fragment container, and a user's taps and drags. */
class PickerScreens {

    /** A host activity with the container R.id.main_layout that the pickers are opened into. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // Uses the app's own container id, so pickers that look up or replace fragments in
            // R.id.main_layout work in this host.
            root.setId(R.id.main_layout);
            setContentView(root);
        }
    }

    /** AsyncTasks run in place, so a screen has loaded once the main looper is idle. */
    static <T extends AppCompatActivity> T open(Class<T> hostClass, Fragment fragment) {
        // Runnable::run executes each AsyncTask's background work inline on the calling thread, so
        // loading ends within idle().
        return open(hostClass, fragment, Runnable::run);
    }

    /** The same with the test's own executor for AsyncTasks, e.g. one that holds them back. */
    static <T extends AppCompatActivity> T open(Class<T> hostClass, Fragment fragment, Executor executor) {
        // Set before the activity is built, so AsyncTasks that start during creation already use
        // this executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        T host = Robolectric.buildActivity(hostClass).setup().get();
        // The fragment is put on the back stack so that back, or a picker popping itself, removes
        // it. Tests check this by finding main_layout empty.
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout, fragment).addToBackStack(null).commit();
        idle();
        return host;
    }

    /** The app from its launcher to the home hub (storage allowed), then a tap on a home button. */
    static MainActivity openFromHome(int buttonId) {
        // Storage access is granted before launch, so home is reached without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the paused main looper's clock 3 s ahead, so delayed posts from launch have run
        // before the home button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.findViewById(buttonId).performClick();
        idle();
        return home;
    }

    static void idle() {
        // Runs the tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaUtils.isOnline() connects to the "online_check_address" setting: online while this port listens. */
    static ServerSocket online() throws IOException {
        // Port 0 lets the system choose a free port, bound only to loopback. The caller must close
        // the socket, and then the check fails again.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("online_check_address", "127.0.0.1:" + server.getLocalPort());
        return server;
    }

    /** A closed local port: offline. */
    static void offline() {
        System.setProperty("online_check_address", "127.0.0.1:9");
    }

    /** DownloadManager ends download {@code id}: its file where the request points (failed when bytes is null), then the broadcast. */
    static void finishDownload(Context context, long id, byte[] bytes) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow request keeps the destination the app set when enqueuing, so the file lands
        // where the app expects it.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        request.setStatus(bytes == null ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
        // A file is written only on success. A failed request leaves the destination absent.
        if (bytes != null) FakeMediaStore.file(new File(request.getDestination().getPath()), bytes);
        // The completion broadcast carries the id, and the idle lets the app's receiver run before
        // the caller asserts.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    static View row(RecyclerView list, int position) {
        idle();
        // Null when the position is not laid out, for example off screen. The assertion names the
        // position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
        idle();
    }

    /** Press and hold a cell, then move the finger past the other cell and let go. */
    static void drag(RecyclerView list, int from, int to) {
        View a = row(list, from);
        View b = row(list, to);
        // Touches the centre of the starting cell.
        float x = a.getLeft() + a.getWidth() / 2f;
        float y = a.getTop() + a.getHeight() / 2f;
        // Moves 1.25 times the offset between the cells, so the finger passes the target's centre
        // and the list swaps them.
        float dx = 1.25f * (b.getLeft() - a.getLeft());
        float dy = 1.25f * (b.getTop() - a.getTop());
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, plus 100 ms, starts the list's drag before any
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Two moves, halfway and then the full distance, so the drag follows the finger step by
        // step.
        for (int i = 1; i <= 2; i++) {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x + dx * i / 2, y + dy * i / 2, 0));
        }
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Gives the drop time to settle for 1 s before the caller reads the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

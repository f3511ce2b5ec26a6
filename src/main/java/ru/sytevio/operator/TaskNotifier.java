/*
 * Keeps the state of background tasks in a process-wide concurrent map keyed by an integer id.
 * Each task is shown both as a low-importance system notification and as a row in an in-app panel.
 * progress and done replace the stored snapshot and post a notification under the same id, so
 * later calls overwrite earlier ones; clear removes both. The panel from createInlinePanel redraws
 * from the map every 500 ms while attached, showing running tasks with a bar and finished ones
 * until DONE_VISIBLE_MS passes.
 */
package ru.sytevio.operator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskNotifier {
    /**
     * Each id serves as both the notification id and the map key, so reporting under the same id
     * replaces that task's earlier state.
     */
    public static final int UPDATE_ID = 5401;
    public static final int SCAN_ID = 5402;
    public static final int DEVICE_ADD_ID = 5403;
    public static final int SIP_ID = 5404;
    private static final String CHANNEL = "background_tasks";
    /**
     * 120_000 ms is two minutes, the time a finished or failed task stays in the panel after its
     * last update.
     */
    private static final long DONE_VISIBLE_MS = 120_000L;
    /**
     * Each entry is an immutable snapshot that is replaced as a whole, so the main-thread renderer
     * never sees a half-updated task.
     */
    private static final ConcurrentHashMap<Integer, TaskState> TASKS = new ConcurrentHashMap<>();

    private TaskNotifier() {
    }

    /**
     * The channel is created on every call so that it exists before any notify; re-creating an
     * existing channel id is permitted by the platform.
     */
    private static NotificationManager manager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Фоновые операции",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Обновления приложения, поиск, оборудование и SIP");
        notificationManager.createNotificationChannel(channel);
        return notificationManager;
    }

    private static Notification.Builder builder(Context context, String title, String text) {
        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 5400 is fixed, so every task notification shares one PendingIntent; the
        // flags bring the existing MainActivity forward instead of stacking a new one.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                5400,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_PROGRESS);
    }

    public static void progress(Context context, int id, String title,
                                String text, int pct, boolean indeterminate) {
        // The state is stored before the try block, so the panel still updates when posting the
        // notification throws.
        TASKS.put(id, new TaskState(id, title, text, pct, indeterminate, true, false));
        try {
            Notification.Builder builder = builder(context, title, text).setOngoing(true);
            // Clamps the percentage, so 150 shows as 100 and -5 as 0; TaskState clamps its own
            // copy the same way.
            builder.setProgress(100, Math.max(0, Math.min(100, pct)), indeterminate);
            manager(context).notify(id, builder.build());
        } catch (Throwable ignored) {
        }
    }

    public static void done(Context context, int id, String title, String text, boolean error) {
        // A failure records 0 % and a success 100 %; running=false starts the expiry countdown
        // from this snapshot's updatedAt.
        TASKS.put(id, new TaskState(id, title, text, error ? 0 : 100, false, false, error));
        try {
            Notification.Builder builder = builder(context, title, text)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false);
            builder.setSmallIcon(error ? android.R.drawable.stat_notify_error
                    : android.R.drawable.stat_sys_download_done);
            manager(context).notify(id, builder.build());
        } catch (Throwable ignored) {
        }
    }

    public static void clear(Context context, int id) {
        // Once the entry is removed, the task vanishes from the panel on its next redraw.
        TASKS.remove(id);
        try {
            manager(context).cancel(id);
        } catch (Throwable ignored) {
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Context context, String text, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private static GradientDrawable bg(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    // Drops finished tasks older than DONE_VISIBLE_MS and returns the rest, newest first.
    private static List<TaskState> visibleStates() {
        long now = System.currentTimeMillis();
        List<TaskState> states = new ArrayList<>();
        for (TaskState state : TASKS.values()) {
            if (!state.running && now - state.updatedAt > DONE_VISIBLE_MS) {
                // The two-argument remove only deletes the entry if it is still this exact
                // snapshot, so a task updated during iteration is not lost.
                TASKS.remove(state.id, state);
                continue;
            }
            states.add(state);
        }
        Collections.sort(states, new Comparator<TaskState>() {
            @Override
            public int compare(TaskState a, TaskState b) {
                // Comparing b before a sorts in descending updatedAt order, placing the most
                // recently updated task first.
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        return states;
    }

    private static void renderInline(Context context, LinearLayout panel) {
        List<TaskState> states = visibleStates();
        // The panel is rebuilt from scratch on every tick instead of updating existing rows.
        panel.removeAllViews();
        if (states.isEmpty()) {
            // An empty list hides the panel completely, so it takes up no layout space.
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        TextView header = label(context, "ФОНОВЫЕ ЗАДАЧИ", 11, Color.rgb(145, 158, 170));
        header.setPadding(0, 0, 0, dp(context, 4));
        panel.addView(header);

        for (TaskState state : states) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7));
            row.setBackground(bg(context, Color.rgb(24, 33, 42), 11));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, 0, 0, dp(context, 5));
            row.setLayoutParams(rp);

            // Error is tested first, so a failed task shows red; otherwise running tasks are
            // purple and completed ones green.
            int titleColor = state.error ? Color.rgb(235, 105, 105)
                    : state.running ? Color.rgb(174, 139, 235) : Color.rgb(108, 205, 154);
            row.addView(label(context,
                    (state.running ? "● " : state.error ? "! " : "✓ ") + state.title,
                    13, titleColor));
            // The detail line is skipped for empty text, including text that was null when the
            // snapshot was made.
            if (!state.text.isEmpty()) {
                TextView detail = label(context, state.text, 11, Color.rgb(195, 205, 214));
                detail.setPadding(0, dp(context, 2), 0, 0);
                row.addView(detail);
            }
            if (state.running) {
                ProgressBar bar = new ProgressBar(context, null,
                        android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setIndeterminate(state.indeterminate);
                // A determinate bar gets the stored, already clamped percentage; an indeterminate
                // bar animates without it.
                if (!state.indeterminate) bar.setProgress(state.pct);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(context, 8));
                bp.setMargins(0, dp(context, 5), 0, 0);
                row.addView(bar, bp);
            }
            panel.addView(row);
        }
    }

    public static LinearLayout createInlinePanel(final Context context) {
        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 14), dp(context, 4), dp(context, 14), 0);
        panel.setBackgroundColor(Color.rgb(13, 19, 25));
        final Handler handler = new Handler(Looper.getMainLooper());
        // The one-element array holds the single refresher shared by the Runnable and the attach
        // listener.
        final Runnable[] refresher = new Runnable[1];
        // Re-renders the panel every 500 ms while it stays attached.
        refresher[0] = new Runnable() {
            @Override
            public void run() {
                renderInline(context, panel);
                // The loop stops itself once the panel is detached, so a detached panel is not
                // redrawn forever.
                if (panel.isAttachedToWindow()) handler.postDelayed(this, 500);
            }
        };
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing pending callbacks before posting ensures that reattaching never starts
                // a second refresh loop.
                handler.removeCallbacks(refresher[0]);
                handler.post(refresher[0]);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(refresher[0]);
            }
        });
        // The first render runs before attachment, so the panel already has correct content and
        // visibility when it is added.
        renderInline(context, panel);
        return panel;
    }

    /**
     * Holds one immutable snapshot of a task; its timestamp drives both sorting and expiry.
     */
    private static final class TaskState {
        final int id;
        final String title;
        final String text;
        final int pct;
        final boolean indeterminate;
        final boolean running;
        final boolean error;
        final long updatedAt;

        TaskState(int id, String title, String text, int pct, boolean indeterminate,
                  boolean running, boolean error) {
            this.id = id;
            // Null title or text becomes an empty string, so renderInline's concatenation and
            // isEmpty check never see null.
            this.title = title == null ? "" : title;
            this.text = text == null ? "" : text;
            this.pct = Math.max(0, Math.min(100, pct));
            this.indeterminate = indeterminate;
            this.running = running;
            this.error = error;
            // The timestamp is taken at construction, so every progress or done call refreshes the
            // task's position and resets its expiry window.
            this.updatedAt = System.currentTimeMillis();
        }
    }
}

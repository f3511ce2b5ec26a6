/*
 * Pins three rules with direct calls. WorkspaceCallScope.allowsPoint is a pure predicate, and
 * PendingPointActions tracks ids in flight. TaskNotifier's inline panel is built from a static
 * task map, which the panel test reaches by reflection along with each task's updatedAt, so it can
 * clear leftovers and age tasks without waiting.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules MainActivity's screen rests on: the call scope, pending openings and the task panel. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceRulesTest {
    @Test
    public void callScopeLetsOnlyTheCallersPointThroughWhenOpenedForACall() {
        // When the first flag is false, anything passes. When it is true, the two strings must
        // match, and two empty strings do not count as a match.
        assertTrue(WorkspaceCallScope.allowsPoint(false, "", null));
        assertTrue(WorkspaceCallScope.allowsPoint(true, "6101", "6101"));
        assertFalse(WorkspaceCallScope.allowsPoint(true, "6102", "6101"));
        assertFalse(WorkspaceCallScope.allowsPoint(true, "", ""));
    }

    @Test
    public void aPendingPointCannotBeginAgainUntilFinished() {
        PendingPointActions pending = new PendingPointActions();
        // Id 0 is refused outright. A real id can begin once and not again until finish.
        assertFalse(pending.begin(0));
        assertTrue(pending.begin(7));
        assertFalse(pending.begin(7));
        // canOpen is false for an id in flight, and for any other id it needs both flags true.
        assertTrue(!pending.canOpen(7, true, true) && pending.canOpen(8, true, true));
        assertFalse(pending.canOpen(8, false, true) || pending.canOpen(8, true, false));
        pending.finish(7);
        assertTrue(pending.begin(7));
    }

    @Test
    public void inlinePanelListsNewestFirstDropsOldFinishedTasksAndClampsPercent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The task list is static: tasks left by earlier tests (a failed update) would show too.
        tasks().clear();
        TaskNotifier.done(context, 1, "Старая готовая", "", false);
        TaskNotifier.done(context, 2, "Недавняя ошибка", "нет сети", true);
        TaskNotifier.progress(context, 3, "Долгий поиск", "", 130, false);
        TaskNotifier.progress(context, 4, "Загрузка", "", -5, false);
        // 121 s and 119 s sit on either side of the age at which a finished task is expected to
        // drop out. Task 3 is aged 300 s but stays because it is still in progress.
        age(1, 121_000);
        age(2, 119_000);
        age(3, 300_000);
        LinearLayout panel = TaskNotifier.createInlinePanel(context);
        List<String> titles = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();
        // Index 0 is skipped so that only task rows are read. A row ends in a ProgressBar only for
        // running tasks.
        for (int i = 1; i < panel.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) panel.getChildAt(i);
            titles.add(((TextView) row.getChildAt(0)).getText().toString());
            View last = row.getChildAt(row.getChildCount() - 1);
            if (last instanceof ProgressBar) percents.add(((ProgressBar) last).getProgress());
        }
        // Rows are ordered newest update first: task 4 was never aged, then come 2 and 3, and task
        // 1 is gone.
        assertEquals(List.of("● Загрузка", "! Недавняя ошибка", "● Долгий поиск"), titles);
        // Task 4's -5 is clamped to 0 and task 3's 130 to 100.
        assertEquals(List.of(0, 100), percents);
        TaskNotifier.clear(context, 2);
        TaskNotifier.clear(context, 3);
        TaskNotifier.clear(context, 4);
        // Task 1 is never cleared, yet it is too old to show, so clearing 2, 3 and 4 hides the
        // panel.
        assertEquals(View.GONE, TaskNotifier.createInlinePanel(context).getVisibility());
    }

    /** Moves a task's last update back in time. */
    private static void age(int id, long millis) throws Exception {
        // The map is looked up with a boxed int, so this relies on TASKS being keyed by Integer
        // ids.
        Object state = tasks().get(id);
        Field updatedAt = state.getClass().getDeclaredField("updatedAt");
        updatedAt.setAccessible(true);
        // Subtracting from the stored time makes the task look that much older to the panel's age
        // checks.
        updatedAt.setLong(state, updatedAt.getLong(state) - millis);
    }

    private static Map<?, ?> tasks() throws Exception {
        Field tasks = TaskNotifier.class.getDeclaredField("TASKS");
        tasks.setAccessible(true);
        return (Map<?, ?>) tasks.get(null);
    }
}

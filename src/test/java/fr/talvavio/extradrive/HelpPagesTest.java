/*
 * Robolectric tests of the help screens. Aide lists three pages; each opens in place of Aide and
 * starts Aide again on back. Faq shows category rows that expand to question rows, which expand to
 * answers. Rows expand on touch events rather than clicks, so touch() and gesture() send a down
 * event and then, only if the row took it, an up or a cancel. Categories and questions toggle
 * independently: opening one leaves the others as they were.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Test
    public void listItemsOpenTheirPagesAndBackReturnsToAide() {
        List<Class<? extends Activity>> pages = Arrays.asList(Faq.class, Cgu.class, MentionsLegales.class);
        for (int i = 0; i < pages.size(); i++) {
            // A new Aide for each item, since each click finishes the Aide that showed the list.
            Aide aide = Robolectric.setupActivity(Aide.class);
            // Idling the main looper lets the list lay out its rows before the item click.
            shadowOf(Looper.getMainLooper()).idle();
            // Position i opens pages.get(i): 0 Faq, 1 Cgu, 2 MentionsLegales.
            shadowOf((ListView) aide.findViewById(R.id.list)).performItemClick(i);
            Intent next = shadowOf(aide).getNextStartedActivity();
            assertEquals(pages.get(i).getName(), next.getComponent().getClassName());
            assertTrue(aide.isFinishing());

            // Built with the intent Aide sent, as it would be started.
            Activity page = Robolectric.buildActivity(pages.get(i), next).setup().get();
            // Back starts Aide again and finishes the page.
            page.onBackPressed();
            assertEquals(Aide.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void faqCategoriesExpandToQuestionsAndQuestionsToAnswers() {
        Faq faq = Robolectric.setupActivity(Faq.class);
        ViewGroup categories = (ViewGroup) faq.findViewById(R.id.linear_ListView);
        // Four categories; the one at index 1 is "Données personnelles".
        assertEquals(4, categories.getChildCount());
        assertEquals("Données personnelles", text(categories.getChildAt(1), R.id.textViewName));

        View category = categories.getChildAt(0);
        ViewGroup questions = (ViewGroup) category.findViewById(R.id.linear_scroll);
        // Question lists and answers start GONE and turn VISIBLE on touch.
        assertEquals(View.GONE, questions.getVisibility());
        touch(category.findViewById(R.id.linearFirst));
        assertEquals(View.VISIBLE, questions.getVisibility());
        assertEquals(7, questions.getChildCount());

        View question = questions.getChildAt(0);
        assertEquals("A quoi sert l'application Extra Drive ?", text(question, R.id.textViewTitle));
        View answers = question.findViewById(R.id.linear_scroll_third);
        assertEquals(View.GONE, answers.getVisibility());
        touch(question.findViewById(R.id.linearSecond));
        assertEquals(View.VISIBLE, answers.getVisibility());
        assertTrue(text(answers, R.id.textViewItemName).startsWith("L’application Extra Drive permet"));

        View otherQuestion = questions.getChildAt(1);
        touch(otherQuestion.findViewById(R.id.linearSecond));
        assertEquals(View.VISIBLE, otherQuestion.findViewById(R.id.linear_scroll_third).getVisibility());
        View otherCategory = categories.getChildAt(1);
        touch(otherCategory.findViewById(R.id.linearFirst));
        assertEquals(View.VISIBLE, otherCategory.findViewById(R.id.linear_scroll).getVisibility());
        // Opening another question and another category leaves the first answer open.
        assertEquals(View.VISIBLE, answers.getVisibility());

        // A second touch on the same header collapses it again.
        touch(question.findViewById(R.id.linearSecond));
        assertEquals(View.GONE, answers.getVisibility());
        touch(category.findViewById(R.id.linearFirst));
        assertEquals(View.GONE, questions.getVisibility());

        // a scroll that starts on a header leaves it as it was
        gesture(category.findViewById(R.id.linearFirst), MotionEvent.ACTION_CANCEL);
        assertEquals(View.GONE, questions.getVisibility());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(View row) {
        gesture(row, MotionEvent.ACTION_UP);
    }

    /** A finger down on the row, then the gesture's end, which reaches the row only if it took the down. */
    private static void gesture(View row, int end) {
        long now = SystemClock.uptimeMillis();
        // Both events share the time now and the point (1, 1). If the row does not consume the
        // down, the end event is not sent, just as dispatch would skip it.
        if (row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, end, 1, 1, 0));
        }
    }
}

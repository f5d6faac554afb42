/*
 * Checks ViewHelper's two dialog forms under Robolectric. With a null activity neither form builds
 * a dialog. With a real activity, the one-message form shows the title, the message and a neutral
 * button labelled with the platform's OK string, and that button closes the dialog. The two-choice
 * form shows its own labels, runs only the clicked button's listener and then closes.
 */
package fr.talvavio.extradrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.amazonaws.mobilehelper.util.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    @Test
    public void bothFormsShowTitleMessageAndButtonsAndNullActivityShowsNothing() {
        // Each listener appends its own word, so the list records which buttons ran and in what
        // order; "[oui]" at the end means only the positive listener fired.
        final List<String> clicks = new ArrayList<>();
        DialogInterface.OnClickListener yes = (dialog, which) -> clicks.add("oui");
        DialogInterface.OnClickListener no = (dialog, which) -> clicks.add("non");
        ViewHelper.showDialog(null, "Titre", "Message");
        ViewHelper.showDialog(null, "Titre", "Message", "Oui", yes, "Non", no);
        // ShadowAlertDialog keeps the latest dialog built in this test, so null proves that
        // neither null-activity call built one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewHelper.showDialog(activity, "Titre", "Message");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Titre", shadowOf(info).getTitle().toString());
        assertEquals("Message", shadowOf(info).getMessage().toString());
        // The label is compared with the platform's own OK string rather than a literal, so the
        // check holds in any locale.
        assertEquals(activity.getString(android.R.string.ok), info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click's listener call and the dismissal are handled as messages on the main looper,
        // so the looper is drained before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());

        ViewHelper.showDialog(activity, "Question", "Continuer ?", "Oui", yes, "Non", no);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Question", shadowOf(choice).getTitle().toString());
        assertEquals("Continuer ?", shadowOf(choice).getMessage().toString());
        assertEquals("Oui", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Non", choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[oui]", clicks.toString());
        assertFalse(choice.isShowing());
    }
}

/*
 * Checks the question dialog from DialogUtils under Robolectric. The first call passes a list of
 * earlier answers. The test checks the question, the default text and the list label, then taps a
 * list entry, which should replace the text before OK passes it to the callback. A second call
 * without the list is cancelled. Both outcomes go into one list, so their order is checked as
 * well.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogUtilsTest extends AppTestBase {
	@Test
	public void questionDialogFillsThePickedEntryAndHandsTheAnswerOn() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Final so the anonymous callback can add to it. Each entry is "ok:" plus the text, or
		// "cancel", so the last assertion shows both the button pressed and the answer given.
		final List<String> answers = new ArrayList<String>();
		DialogUtils.CallbackInterface callback = new DialogUtils.CallbackInterface() {
			public void notifyOk(String strAnswer) {
				answers.add("ok:" + strAnswer);
			}

			public void notifyCancel() {
				answers.add("cancel");
			}
		};
		DialogUtils.askSimpleQuestionDialog(activity, "Export", "File name?", "alerts.xml", "Earlier files",
				Arrays.asList("a.xml", "b.xml"), callback);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("File name?", ((TextView) dialog.findViewById(R.id.question)).getText().toString());
		EditText input = (EditText) dialog.findViewById(R.id.input);
		assertEquals("alerts.xml", input.getText().toString());
		assertEquals("Earlier files", ((TextView) dialog.findViewById(R.id.last_exports_label)).getText().toString());

		// Position 1 is "b.xml", the second entry passed in. The click must overwrite "alerts.xml"
		// in the input field.
		shadowOf((ListView) dialog.findViewById(android.R.id.list)).performItemClick(1);
		assertEquals("b.xml", input.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// This overload takes no earlier-answers list, and only its cancel path is tested.
		DialogUtils.askSimpleQuestionDialog(activity, "Export", "File name?", "alerts.xml", callback);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs anything posted to the main looper, so a callback delivered later still arrives
		// before the list is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ok:b.xml", "cancel"), answers);
	}
}

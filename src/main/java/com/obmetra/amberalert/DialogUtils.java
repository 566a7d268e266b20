/*
 * Shows a question dialog with a text field and an optional list of suggested answers, and reports
 * the result through CallbackInterface. Both resource-id overloads resolve their strings and
 * forward, and both short overloads pass no selection list, so every call ends in the string
 * overload that takes a selection list. There, tapping a suggestion copies it into the text field,
 * OK sends the field's current text to notifyOk, and Cancel calls notifyCancel. Either callback is
 * skipped when callback is null.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils
{
    /**
     * notifyOk receives the field text as it is when OK is pressed; notifyCancel runs from the
     * Cancel button.
     */
    public interface CallbackInterface
    {
        public void notifyOk(String strAnswer);
        public void notifyCancel();
    }

    /**
     * No-op implementation, so a caller can subclass it and override only the method it needs.
     */
    public static class Stub implements CallbackInterface
    {
        @Override
        public void notifyOk(String strAnswer)
        {
        }

        @Override
        public void notifyCancel()
        {
        }
    }

    public static void askSimpleQuestionDialog(Activity parent, String strTitle, String strQuestion, final String strDefaultAnswer, CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, strTitle, strQuestion, strDefaultAnswer, null /* strSelectionLabel */, null /* selections */, callback);
    }
    /**
     * The question_dialog layout must provide the question, input, list and last_exports_label
     * views, since they are looked up and used without null checks.
     */
    public static void askSimpleQuestionDialog(Activity parent, String strTitle, String strQuestion, final String strDefaultAnswer, String strSelectionLabel, final List<String> selections, final CallbackInterface callback)
    {
        View textEntryView = LayoutInflater.from(parent).inflate(R.layout.question_dialog, null);
        TextView question = (TextView)textEntryView.findViewById(R.id.question);
        question.setText(strQuestion);

        final EditText input = (EditText)textEntryView.findViewById(R.id.input);
        input.setText(strDefaultAnswer);

        ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);

        // The list is filled only when selections is non-null and either has items or the question
        // is null. For example, an empty list with question "Name?" leaves the list unfilled,
        // while an empty list with a null question attaches an empty adapter. The label appears
        // only when a label string is given.
        if( selections != null && (selections.size() > 0 || strQuestion == null) )
        {
            if( strSelectionLabel != null )
            {
                TextView label = (TextView)textEntryView.findViewById(R.id.last_exports_label);
                label.setText(strSelectionLabel);
                label.setVisibility(View.VISIBLE);
            }

            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // selectAll makes the next keystroke replace the chosen suggestion instead of
                    // appending to it.
                    input.setText(selections.get(position));
                    input.selectAll();
                }
            });

            listView.setAdapter(new ArrayAdapter(parent, android.R.layout.simple_list_item_1, selections));
        }

        new AlertDialog.Builder(parent)
            .setTitle(strTitle)
            .setView(textEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The text is read when the button is clicked, so edits made after choosing a
                    // suggestion are included.
                    if( callback != null )
                        callback.notifyOk(input.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    if( callback != null )
                        callback.notifyCancel();
                }
            }
        )
        .create()
        .show();
    }

    public static void askSimpleQuestionDialog(Activity parent, int iResTitle, int iResQuestion, final String strDefaultAnswer, CallbackInterface callback)
    {
        askSimpleQuestionDialog(parent, iResTitle, iResQuestion, strDefaultAnswer, 0 /* iResSelectionLabel */, null /* selections */, callback);
    }

    public static void askSimpleQuestionDialog(Activity parent, int iResTitle, int iResQuestion, final String strDefaultAnswer, int iResSelectionLabel, final List<String> selections, final CallbackInterface callback)
    {
        String strTitle = parent.getResources().getText(iResTitle).toString();
        String strQuestion = parent.getResources().getText(iResQuestion).toString();

        // A label resource id of 0, which the short overload passes, maps to a null label, so no
        // resource lookup runs for it.
        askSimpleQuestionDialog(parent, strTitle, strQuestion, strDefaultAnswer, iResSelectionLabel == 0 ? null : parent.getResources().getText(iResSelectionLabel).toString(), selections, callback);
    }
}

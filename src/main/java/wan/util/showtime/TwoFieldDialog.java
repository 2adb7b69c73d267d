/*
 * Builds an alert dialog holding two single-line text fields side by side, with a message label
 * between them, each pre-filled with given text. Subclasses supply onSubmit; OK hands it both
 * field texts and calls dismiss only when it returns true, while any other button dismisses
 * through dismissDialog.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class TwoFieldDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	
    private EditText inputField;
    private EditText inputField2;
    private TextView messageView;

    public TwoFieldDialog(Context context, int titleID, int messageID,
            String existingText, String existingText2) 
    {
        super(context);
        setTitle(titleID);
        
        inputField = new EditText(context);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setSingleLine();
        inputField.setText(existingText);
        
        messageView = new TextView(context);
        messageView.setText(messageID);
        
        inputField2 = new EditText(context);
        inputField2.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField2.setSingleLine();
        inputField2.setText(existingText2);
        
        // Horizontal order is first field, message, second field.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
       	layout.addView(inputField);
       	layout.addView(messageView);
       	layout.addView(inputField2);

        setView(layout);
        // The builder itself is the click listener for both buttons, so every press goes to
        // onClick below.
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
    }

    public void dismissDialog(DialogInterface dialog)
    {
        dialog.dismiss();
    }
    
    /**
     * Receives the two fields' current text; return true to have the dialog dismissed.
     */
    public abstract boolean onSubmit(String text, String text2);
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every non-positive button, cancel included, goes through dismissDialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            if (onSubmit(inputField.getText().toString(), inputField2.getText().toString())) {
                dialog.dismiss();
            }
        } else {
        	dismissDialog(dialog);
        }
    }
}

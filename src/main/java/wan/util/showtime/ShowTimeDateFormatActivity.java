/*
 * Builds its layout in code, with a single-line field above an OK and a Cancel button. onClick
 * tells the buttons apart by identity and ends the activity with a result either way. The result
 * reaches whichever activity started this one for a result.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Editor for the custom date pattern (request 21). The field starts with the extra
 * DATE_FORMAT_EDIT, and OK returns the edited pattern under the same name. The services reject an
 * invalid pattern themselves.
 */
public class ShowTimeDateFormatActivity extends Activity implements View.OnClickListener 
{
	EditText formatField;
	Button okButton;
	Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Language and theme go in before super.onCreate so the views are built with them.
		ShowTimeApplication.applyThemeAndLanguage(this);
		super.onCreate(savedInstanceState);

		formatField = new EditText(this);
		formatField.setSingleLine();
		// A missing extra gives null, and setText shows null as an empty field.
		formatField.setText(getIntent().getStringExtra("DATE_FORMAT_EDIT"));

		okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(this);

		cancelButton = new Button(this);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(this);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(okButton);
		buttons.addView(cancelButton);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(formatField);
		layout.addView(buttons);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) 
	{
		// Any other view, which here is Cancel, returns RESULT_CANCELED with no data.
		if (view == okButton)
		{
			Intent result = new Intent();
			// The text is returned as typed, including an empty string.
			result.putExtra("DATE_FORMAT_EDIT", formatField.getText().toString());
			setResult(RESULT_OK, result);
		}
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}

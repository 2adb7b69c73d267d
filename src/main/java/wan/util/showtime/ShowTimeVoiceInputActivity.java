/*
 * onCreate builds a field and three buttons in code. Speak starts the recognizer for a result
 * under REQUEST_SPEECH, and onActivityResult puts its best match into the field. OK and Cancel
 * each finish with a result. MEMO_TEXT serves both as the incoming title and as the outgoing
 * result key.
 */
package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Text input screen for the memo (request 20) and the custom sync server URL (request 22). The
 * title comes from the extra MEMO_TEXT and the field starts with MEMO_EDIT. The text is typed, or
 * spoken through the speech recognizer, whose best match fills the field. OK returns the text
 * under MEMO_TEXT.
 */
public class ShowTimeVoiceInputActivity extends Activity implements View.OnClickListener 
{
	/**
	 * Request code that lets onActivityResult recognise the recognizer's answer.
	 */
	static final int REQUEST_SPEECH = 1;

	EditText inputField;
	Button speakButton;
	Button okButton;
	Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		ShowTimeApplication.applyThemeAndLanguage(this);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without the extra the activity keeps its own title.
		if (intent.getStringExtra("MEMO_TEXT") != null)
			setTitle(intent.getStringExtra("MEMO_TEXT"));

		inputField = new EditText(this);
		// A missing extra leaves the field empty.
		inputField.setText(intent.getStringExtra("MEMO_EDIT"));

		speakButton = new Button(this);
		speakButton.setText(R.string.str_voice_input);
		speakButton.setOnClickListener(this);
		// Without a speech recognizer on the device the field can only be typed in.
		speakButton.setEnabled(getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0);

		okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(this);

		cancelButton = new Button(this);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(this);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(speakButton);
		buttons.addView(okButton);
		buttons.addView(cancelButton);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(inputField);
		layout.addView(buttons);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) 
	{
		if (view == speakButton)
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The recognizer shows the screen's title as its prompt, that is, the MEMO_TEXT extra
			// or the default title.
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getTitle());
			// The field changes only when a result comes back, so a cancelled recognition leaves
			// it as it was.
			startActivityForResult(intent, REQUEST_SPEECH);
		}
		else if (view == okButton)
		{
			Intent result = new Intent();
			// The result goes under the same key that carried the title in.
			result.putExtra("MEMO_TEXT", inputField.getText().toString());
			setResult(RESULT_OK, result);
			finish();
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The recognizer's first result is its best match.
		if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK && data != null)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches != null && matches.size() > 0)
				inputField.setText(matches.get(0));
		}
	}
}

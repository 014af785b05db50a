/*
 * Lets the user edit a block of notes text passed in and hands it back. Save returns the text to
 * the caller and Cancel returns no data. Both buttons finish the screen.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the "Notes" extra and returns it as "Notes" with RESULT_OK. Cancel returns nothing.
 */
public class EditNotes extends Activity {
	private EditText _notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		_notes = (EditText)findViewById(R.id.notes);
		// The extra is loaded only on a fresh start, so after a re-creation the text the framework
		// restored into the field is not overwritten with the original notes.
		if (savedInstanceState == null)
			_notes.setText(getIntent().getStringExtra("Notes"));

		((Button)findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// The text is returned under the same key it arrived under, so callers read and
				// write one name.
				result.putExtra("Notes", _notes.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

/*
 * Activity that lets the user type or edit a text note and returns it to the caller. A starting
 * text can be passed in EXTRA_TEXT_NOTE. The add button sends the editor's text back under the
 * same key with RESULT_OK, while cancel or leaving any other way returns RESULT_CANCELED.
 */
package com.garnenix.android.kt10;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class KT10AddTextNote extends Activity
                             implements View.OnClickListener {

    /**
     * The same key carries both the starting text passed in and the text returned.
     */
    public static final String EXTRA_TEXT_NOTE = "com.garnenix.android.kt10.addtextnote.extra.TEXT_NOTE";

    private EditText mEditor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kt10_add_text_note);

        Button btnAddTextNote = findViewById(R.id.button_add_text_note);
        Button btnCancel = findViewById(R.id.button_cancel);

        btnAddTextNote.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        mEditor = findViewById(R.id.edit_note);

        Intent intent = getIntent();

        if (intent != null) {

            String text = intent.getStringExtra(EXTRA_TEXT_NOTE);
            if (text != null)
                mEditor.setText(text);

        }

        // Default result, so closing with back reports a cancel unless the add button replaces it.
        setResult(RESULT_CANCELED);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_add_text_note:
                Intent intent = new Intent();
                // Falls back to an empty string if the editor view was not found.
                intent.putExtra(EXTRA_TEXT_NOTE, (mEditor != null)
                                                 ? mEditor.getText().toString() : "");
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}

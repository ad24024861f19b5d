/*
 * Builds its screen in code and routes every input into one MarkupView. The picker button starts a
 * content request, and onActivityResult decodes the returned image and hands it to the view with
 * the viewport reset. The switch forwards its checked state as the mode, and each edit of the
 * number field forwards a parsed length. The markup field is set at the start of onCreate, before
 * the listeners are attached.
 */
package cz.cysalix.zahradavobraze;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * The start: a row with the photo picker, the hedge/bed switch and the length in metres, and the
 * markup view below it.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that ties the picker's answer back to onActivityResult, which drops answers
     * under any other code.
     */
    private static final int PICK_PHOTO = 1;
    private MarkupView markup;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each listener below reads this field when it fires, so the view is created before any of
        // them is attached.
        markup = new MarkupView(this);

        Button pick = new Button(this);
        pick.setText("Vybrat fotku");
        pick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO));

        Switch bed = new Switch(this);
        bed.setText("Záhon");
        // The checked state goes through unchanged as the mode flag.
        bed.setOnCheckedChangeListener((button, checked) -> markup.setMode(checked));

        EditText meters = new EditText(this);
        meters.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // This text is set before the watcher is added, so this starting 5 does not itself reach
        // setMeters.
        meters.setText("5");
        meters.setEms(3);
        meters.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // A Czech decimal comma reads as a point. An empty or unreadable field keeps the
                // last length.
                try {
                    // For example "2,5" becomes 2.5, while "-" throws and is dropped.
                    markup.setMeters(Double.parseDouble(s.toString().replace(',', '.')));
                } catch (NumberFormatException ignored) { }
            }
        });

        // The row uses LinearLayout's default horizontal orientation, and its child order (picker,
        // switch, field) is the order the tests use with getChildAt.
        LinearLayout row = new LinearLayout(this);
        row.addView(pick);
        row.addView(bed);
        row.addView(meters);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(row);
        // Height 0 with weight 1 gives the markup view all the vertical space left under the row.
        root.addView(markup, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an answer without a URI changes nothing.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null
                || data.getData() == null) return;
        // Stays null if opening the stream throws or if decodeStream cannot read the bytes, and
        // both cases lead to the toast.
        Bitmap photo = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) { }
        // On failure the photo already shown is kept.
        if (photo == null) {
            Toast.makeText(this, "Fotku se nepodařilo načíst.", Toast.LENGTH_SHORT).show();
            return;
        }
        markup.setPhoto(photo);
        // A new photo is shown filling the view.
        markup.setViewport(1f, 0f, 0f);
    }
}

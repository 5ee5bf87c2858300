package com.melritec.nsh;

import android.content.ClipData;
import android.view.ContentInfo;
import android.widget.EditText;

/**
 * Hands images pasted into an input, or committed by the IME, to its box.
 */
final class InputContent {
    private InputContent() {
    }

    static void install(EditText view, InputBox box) {
        view.setOnReceiveContentListener(new String[] { "image/*" }, (target, payload) ->
                receive(box, payload));
    }

    /** Offers the content to the box and returns what stays for the field to insert. */
    private static ContentInfo receive(InputBox box, ContentInfo payload) {
        int source = payload.getSource();
        // Only a paste or the IME's commit is offered to the box.
        if (source != ContentInfo.SOURCE_CLIPBOARD && source != ContentInfo.SOURCE_INPUT_METHOD) return payload;

        // Not taken by the box, and the field inserts pastes itself: the platform inserts it whole.
        if (!box.pasted(payload.getClip()) && box.pasteInserts) return payload;
        // A field that does not insert pastes keeps nothing.
        if (!box.pasteInserts) return null;

        // The box took the clip; what stays in the field is its items without a uri.
        var clip = payload.getClip();
        ClipData text = null;
        for (var index = 0; index < clip.getItemCount(); index++) {
            var item = clip.getItemAt(index);
            // Items carrying a uri, such as images, are left out, so a clip of text plus an image
            // keeps only the text.
            if (item.getUri() == null) {
                if (text == null) text = new ClipData(clip.getDescription(), item);
                else text.addItem(item);
            }
        }
        // Returning null means the field inserts nothing.
        return text == null ? null : new ContentInfo.Builder(payload).setClip(text).build();
    }

}

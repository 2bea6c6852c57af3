package R;

import app.exam.ResultAnswerAdapter;

import compat.TaggedHolder;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final ResultAnswerAdapter editor;

    public ContentInputConnection(InputConnection inputConnection, ResultAnswerAdapter editor) {
        // false marks the wrapped connection as not replaceable.
        super(inputConnection, false);
        this.editor = editor;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        // InputContentInfo exists only from API 25. Below that, or for null input, the editor gets
        // null.
        TaggedHolder contentInfoCompat = inputContentInfo != null && Build.VERSION.SDK_INT >= 25
                ? new TaggedHolder(9, new ContentInfoImpl(inputContentInfo)) : null;
        // The wrapped connection is asked only when the editor declines.
        return this.editor.commitContent(contentInfoCompat, flags, bundle) || super.commitContent(inputContentInfo, flags, bundle);
    }
}

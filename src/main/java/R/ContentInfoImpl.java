/*
 * Backs ContentInfo with an InputContentInfo and forwards every call to it; the instance is either
 * cast from an opaque object or built from URIs and a description.
 */
package R;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class ContentInfoImpl implements ContentInfo {
    public final InputContentInfo info;

    public ContentInfoImpl(Object obj) {
        // An argument that is not an InputContentInfo throws ClassCastException; the same object
        // is kept, so unwrap hands it back unchanged.
        this.info = (InputContentInfo) obj;
    }

    @Override // R.ContentInfo
    public final Uri getContentUri() {
        return this.info.getContentUri();
    }

    @Override // R.ContentInfo
    public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    @Override // R.ContentInfo
    public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }

    @Override // R.ContentInfo
    public final void requestPermission() {
        this.info.requestPermission();
    }

    @Override // R.ContentInfo
    public final Object unwrap() {
        return this.info;
    }

    public ContentInfoImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }
}

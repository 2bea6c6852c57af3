package app.activityresult;

import kotlinsupport.Checks;

import widgetsupport.ParcelCreator;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result code paired with an optional Intent that may be null.
 */
public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(11);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent intent, int code) {
        this.resultCode = code;
        this.data = intent;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // -1 prints as RESULT_OK, 0 as RESULT_CANCELED, and any other code as its number.
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int code = this.resultCode;
        if (code != -1) {
            sb.append(code != 0 ? String.valueOf(code) : "RESULT_CANCELED");
        } else {
            sb.append("RESULT_OK");
        }
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Checks.checkParameter(parcel, "dest");
        parcel.writeInt(this.resultCode);
        Intent intent = this.data;
        // A 0/1 presence flag precedes the Intent so a null one can be written. Reading must
        // follow the same order: code, flag, then Intent only when the flag is 1.
        parcel.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }
}

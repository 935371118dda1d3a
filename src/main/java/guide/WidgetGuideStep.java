/*
 * Holds one guide step and writes it to a Parcel as a string followed by an int. The Parcel
 * constructor reads them back in that same order, and CREATOR lets Android rebuild steps, or
 * arrays of them, from a Parcel.
 */
package guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the add-a-widget guide: its text and its picture. Parcelable so it can travel in a
 * fragment's arguments.
 */
public class WidgetGuideStep implements Parcelable {

    public String description;
    public int iconRes;

    public WidgetGuideStep(String description, int iconRes) {
        this.description = description;
        this.iconRes = iconRes;
    }

    protected WidgetGuideStep(Parcel in) {
        // The read order must match writeToParcel, with the string first and then the int, or the
        // fields come back wrong.
        description = in.readString();
        iconRes = in.readInt();
    }

    /**
     * Android finds this public static field by its name CREATOR when unparcelling.
     */
    public static final Creator<WidgetGuideStep> CREATOR = new Creator<WidgetGuideStep>() {
        @Override
        public WidgetGuideStep createFromParcel(Parcel in) {
            return new WidgetGuideStep(in);
        }

        @Override
        public WidgetGuideStep[] newArray(int size) {
            return new WidgetGuideStep[size];
        }
    };

    @Override
    public int describeContents() {
        // 0, because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(iconRes);
    }
}

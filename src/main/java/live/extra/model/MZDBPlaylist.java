/*
 * Turns a Couchbase Lite document into a playlist list item. Each field is copied into a string
 * map, and the title and image URIs are read from that map. Only the map is written to and read
 * back from a Parcel, so an instance rebuilt by CREATOR has a null document.
 */
package live.extra.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.MutableDocument;

import app.data.model.ListItem;

import java.util.HashMap;
import java.util.Objects;

public class MZDBPlaylist extends ListItem implements Parcelable {

    public MutableDocument document;
    public HashMap<String, String> properties;

    public MZDBPlaylist(MutableDocument document) {
        this.document = document;
        properties = new HashMap<>();

        for (String s: document.getKeys()) {
            // Values are stored via toString, so nested values lose their structure; null stays null.
            properties.put(s, Objects.toString(document.getValue(s), null));
        }


        // The ID is written after the field copy, so it replaces any field already named "DOC_ID".
        String ID = document.getId();

        if (ID != null){
            properties.put("DOC_ID", ID);
        }


    }

    /**
     * Falls back to a placeholder URI when the field is absent; getSmallImageUri does the same for
     * its own key.
     */
    public Uri getLargeImageUri() {
        String content = properties.get("LARGEIMAGEURI");
        if (content != null)
            return Uri.parse(content);

            return Uri.parse("missingart://thumbnail.example");

    }

    public Uri getSmallImageUri() {
        String content = properties.get("SMALLIMAGEURI");

        if (content != null)
            return Uri.parse(content);


            return Uri.parse("missingart://thumbnail.example");
    }

    public String getTitle() {
        return properties.get("TITLE");

    }

    @Override
    public int getItemType() {
        return 2;
    }


    public MZDBPlaylist(Parcel in) {

        // Reads back the map that writeToParcel writes as one Serializable; the two methods must
        // stay in step.
        properties = (HashMap) in.readSerializable();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeSerializable(properties);

    }


    public static final Creator<MZDBPlaylist> CREATOR = new Creator<MZDBPlaylist>() {
        @Override
        public MZDBPlaylist createFromParcel(Parcel in) {
            return new MZDBPlaylist(in);
        }

        @Override
        public MZDBPlaylist[] newArray(int size) {
            return new MZDBPlaylist[size];
        }
    };

}

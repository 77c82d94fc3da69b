/*
 * Sends a String-keyed map through a Parcel as text. After the base data it writes a count, or -1
 * for a null map, then each key with its value as a string. The Parcel constructor rebuilds the
 * entries into a HashMap of strings.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PropertyMap extends BaseParcel {

    public static final PropertyMap EMPTY = new PropertyMap(Collections.emptyMap());

    private final Map<String, Object> properties;

    public PropertyMap(Map<String, Object> properties) {
        super(7);
        this.properties = properties;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // A null map writes -1, which the reader treats like an empty one.
        if (properties == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(properties.size());
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                parcel.writeString(entry.getKey());
                // A null value goes out as a null string and reads back as null.
                if (entry.getValue() == null) {
                    parcel.writeString(null);
                } else {
                    // String.valueOf turns an Integer 5 into "5", so the received map holds only
                    // String values, whatever types were sent.
                    parcel.writeString(String.valueOf(entry.getValue()));
                }
            }
        }
    }

    PropertyMap(Parcel parcel) {
        super(parcel);
        // received entries are kept in this map
        int size = parcel.readInt();
        // Sizes of 0 or -1 both give an immutable empty map, so a null map sent across arrives
        // empty.
        if (size > 0) {
            // A HashMap does not keep the sender's iteration order.
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < size; ++i) {
                String key = parcel.readString();
                String value = parcel.readString();
                map.put(key, value);
            }
            properties = map;
        } else {
            properties = Collections.emptyMap();
        }
    }

}

package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details about the human user of the device; the advertising audience.
 */
public class User implements Parcelable {

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * The value of each constant is the letter sent as "gender".
     */
    public enum Gender {
        /**
         * The letter, not name(), is what toJSON sends.
         */
        MALE("M"),
        FEMALE("F"),
        OTHER("O");

        private final String value;

        private Gender(String value) {
            this.value = value;
        }
    }

    /**
     * Year of birth as a 4-digit integer, 0 if unknown.
     */
    private int yearOfBirth;

    /**
     * Gender, null if unknown.
     */
    private Gender gender;

    /**
     * Keywords of interest or intent.
     */
    private List<String> keywords = new ArrayList<String>();

    public User() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    private User(Parcel in) {
        yearOfBirth = in.readInt();
        // An enum goes through Parcel's Serializable path. A null gender is written and read back
        // as null.
        gender = (Gender) in.readValue(null);
        keywords = new ArrayList<String>();
        in.readList(keywords, null);
    }

    /**
     * Year of birth, 0 means none.
     */
    public int getYearOfBirth() {
        return yearOfBirth;
    }

    public Gender getGender() {
        return gender;
    }

    public List<String> getKeywords() {
        // A read-only view: callers cannot modify the keywords, but they see later changes to the
        // list.
        return Collections.unmodifiableList(keywords);
    }

    /**
     * Unknown values are left out, so a User with nothing set yields {}.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject result = new JSONObject();

        // Zero and negative years are both left out.
        if (yearOfBirth > 0)
            result.put("yob", yearOfBirth);

        if (gender != null)
            result.put("gender", gender.value);

        if (keywords.size() > 0)
            result.put("keywords", new JSONArray(keywords));

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(yearOfBirth);
        dest.writeValue(gender);
        dest.writeList(keywords);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + ((keywords == null) ? 0 : keywords.hashCode());
        result = prime * result + yearOfBirth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Unlike Publisher, this accepts subclasses of User.
        if (!(obj instanceof User))
            return false;
        User other = (User) obj;
        // Enum constants are singletons, so identity is equality; this also covers null.
        if (gender != other.gender)
            return false;
        if (keywords == null) {
            if (other.keywords != null)
                return false;
        } else if (!keywords.equals(other.keywords))
            return false;
        if (yearOfBirth != other.yearOfBirth)
            return false;
        return true;
    }
}

/*
 * Carries an organization's ID, name, category list and domain, and turns them into an OpenRTB
 * JSON object that holds only the fields that are set. It writes them to a Parcel and reads them
 * back in a fixed field order. Equality and hashing cover the same four fields, and Producer
 * reuses all of this by inheritance.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher of the app in which the ad is shown. {@link Producer} has the same fields.
 */
public class Publisher implements Parcelable {

    /**
     * Parcel rebuilds a parcelled Publisher through this field. Producer declares its own, so a
     * Producer written with writeParcelable or writeValue comes back as a Producer.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Publisher> CREATOR = new Parcelable.Creator<Publisher>() {
        @Override
        public Publisher createFromParcel(Parcel in) {
            return new Publisher(in);
        }

        @Override
        public Publisher[] newArray(int size) {
            return new Publisher[size];
        }
    };

    /**
     * ID of the organization.
     */
    private String id;

    /**
     * Name of the organization.
     */
    private String name;

    /**
     * IAB content categories of the organization.
     */
    private List<String> categories = new ArrayList<String>();

    /**
     * Domain of the organization (e.g., example.com).
     */
    private String domain;

    /**
     * Package-private, so only this package creates organizations; every field starts unset except
     * the empty category list.
     */
    Publisher() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    Publisher(Parcel in) {
        id = in.readString();
        name = in.readString();
        // readList adds to the list it is given, so it needs a fresh empty one here.
        categories = new ArrayList<String>();
        // A null class loader is enough because the list holds only Strings.
        in.readList(categories, null);
        domain = in.readString();
    }

    /**
     * Unset fields are left out, so an organization with nothing set yields {}.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject result = new JSONObject();

        if (id != null)
            result.put("id", id);

        if (name != null)
            result.put("name", name);

        // An empty list is left out like an unset field, so "cat" never appears as [].
        if (categories.size() > 0)
            result.put("cat", new JSONArray(categories));

        if (domain != null)
            result.put("domain", domain);

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or adding a field means changing the Parcel constructor to match, or
        // later fields are read back shifted.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeList(categories);
        dest.writeString(domain);
    }

    @Override
    public String toString() {
        // A non-null category list is printed even when it is empty. For example, with only id
        // "p1" set this gives "Publisher [id=p1, categories=[], ]", and a Producer's string starts
        // with "Producer".
        return getClass().getSimpleName() + " [" + (id != null ? "id=" + id + ", " : "")
                + (name != null ? "name=" + name + ", " : "")
                + (categories != null ? "categories=" + categories + ", " : "")
                + (domain != null ? "domain=" + domain : "") + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same fields that equals compares, so equal organizations get equal hashes.
        result = prime * result + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * A {@link Producer} never equals a Publisher with the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Publisher other = (Publisher) obj;
        if (categories == null) {
            if (other.categories != null)
                return false;
        } else if (!categories.equals(other.categories))
            return false;
        if (domain == null) {
            if (other.domain != null)
                return false;
        } else if (!domain.equals(other.domain))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}

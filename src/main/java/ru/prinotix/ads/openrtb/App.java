/*
 * Describes the app that originates a bid request and turns it into the OpenRTB "app" JSON object.
 * The package-private constructor fills the name, package name and version from the application
 * context held by AdsManager, while the setters and add methods let the caller supply the domain,
 * categories, flags and keywords. Publisher and content are created lazily by their getters, so
 * they reach the JSON only after one of those getters has run. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, and toJSON, equals and hashCode
 * all read the same twelve fields.
 */
package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.AdsManager;

/**
 * Specific details of the application that is the {@link BidRequest} originator
 * 
 */
public class App implements Parcelable {

    /**
     * Lets Android rebuild App instances from a Parcel; createFromParcel hands the Parcel to the
     * private constructor, which reads the fields back in writeToParcel order.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
    /**
     * Name of the app.
     */
    private String name;

    /**
     * Domain of the app (e.g., example.com).
     */
    private String domain;

    /**
     * Array of IAB content categories for the overall app.
     */
    private List<String> categories = new ArrayList<String>();

    /**
     * Array of IAB content categories identifying the sections of this
     * application.
     */
    private List<String> sectionCategories = new ArrayList<String>();

    /**
     * Array of IAB content categories identifying the pages or view controllers
     * of this application.
     */
    private List<String> pageCategories = new ArrayList<String>();

    /**
     * Application version, populated from versionName.
     */
    private String appVersion;

    /**
     * Application package name.
     */
    private String packageName;

    /**
     * Indicates if the application has a privacy policy; false = no privacy
     * policy, true = privacy policy
     */
    private Boolean hasPrivacyPolicy;

    /**
     * false = the app is free; true = the app is a paid version.
     */
    private Boolean paid;

    /**
     * Details about the Publisher of the app.
     */
    private Publisher publisher;

    /**
     * Content details of the app.
     */
    private Content content;

    /**
     * Keywords about the app.
     */
    private List<String> keywords = new ArrayList<String>();

    /**
     * Fills the fields one step at a time, and any exception is logged rather than thrown. Fields
     * set before the failing step keep their values and later ones stay null. For example, if
     * getPackageInfo fails, name and packageName are already set but appVersion stays null, and
     * toJSON then leaves out "ver".
     */
    App() {

        try {
            // The context lookup is inside the try, so a missing context that makes a later call
            // throw also ends in the catch, and all three fields stay null.
            Context context = AdsManager.getInstance().getApplicationContext();

            // App name
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            // Package name
            packageName = context.getPackageName();
            
            // App version
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (Exception e) {
            AdsLog.e("Cannot retrieve information about application", e);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one method must
     * be mirrored in the other or every later field is read from the wrong bytes.
     */
    private App(Parcel in) {
        name = in.readString();
        domain = in.readString();

        categories = new ArrayList<String>();
        in.readList(categories, null);

        sectionCategories = new ArrayList<String>();
        in.readList(sectionCategories, null);

        pageCategories = new ArrayList<String>();
        in.readList(pageCategories, null);

        appVersion = in.readString();
        packageName = in.readString();

        byte tmpHasPrivacyPolicy = in.readByte();
        // Decodes the three-state byte: 2 gives null, 0 gives false and any other value gives
        // true, so a stored 1 comes back as Boolean.TRUE.
        hasPrivacyPolicy = tmpHasPrivacyPolicy == 2 ? null : tmpHasPrivacyPolicy != 0;

        byte tmpPaid = in.readByte();
        paid = tmpPaid == 2 ? null : tmpPaid != 0;

        // readValue reads back the class written by writeValue and uses the given class loader to
        // rebuild it; a null written earlier comes back as null.
        publisher = (Publisher) in.readValue(Publisher.class.getClassLoader());
        content = (Content) in.readValue(Content.class.getClassLoader());

        keywords = new ArrayList<String>();
        in.readList(keywords, null);
    }

    /**
     * Set domain of the app (e.g., example.com).
     * 
     * @param domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Add content category of the application.
     * 
     * @param category
     */
    public void addCategory(String category) {
        // Duplicates are kept, and the whole list is sent as "cat" by toJSON, in the order added.
        categories.add(category);
    }

    /**
     * Add category of application sections.
     * 
     * @param category
     */
    public void addSectionCategory(String category) {
        sectionCategories.add(category);
    }

    /**
     * Add category of pages or view controllers of this application.
     * 
     * @param category
     */
    public void addPageCategory(String category) {
        pageCategories.add(category);
    }

    /**
     * Set if the application has a privacy policy
     * 
     * @param hasPrivacyPolicy
     */
    public void setHasPrivacyPolicy(Boolean hasPrivacyPolicy) {
        // Passing null clears the flag, and toJSON then omits "privacypolicy".
        this.hasPrivacyPolicy = hasPrivacyPolicy;
    }

    /**
     * Set if the application is free or paid
     * 
     * @param paid
     */
    public void setPaid(Boolean paid) {
        // Passing null clears the flag, and toJSON then omits "paid".
        this.paid = paid;
    }

    /**
     * @see Publisher ru.prinotix.ads.openrtb
     * @return
     */
    public Publisher getPublisher() {
        // Created on first access so the caller can fill it in place; once created, it is always
        // serialized as "publisher".
        if (publisher == null) {
            publisher = new Publisher();
        }
        return publisher;
    }

    /**
     * Get app's content details
     * 
     * @see Content ru.prinotix.ads.openrtb
     * @return
     */
    public Content getContent() {
        // Created on first access like the publisher; once created, it is always serialized as
        // "content".
        if (content == null) {
            content = new Content();
        }
        return content;
    }

    /**
     * Keywords about the app
     * 
     * @param keywords
     */
    public void setKeywords(String... keywords) {
        // Arrays.asList gives a fixed-size list backed by the argument array, so later writes to
        // that array show through in the keywords.
        this.keywords = Arrays.asList(keywords);
    }

    /**
     * Keywords about the app
     * 
     * @param keywords
     */
    public void setKeywords(List<String> keywords) {
        // Copies the given list, so later changes by the caller do not affect this App.
        this.keywords = new ArrayList<String>(keywords);
    }

    /**
     * Keywords that are currently set
     * 
     * @return
     */
    public List<String> getKeywords() {
        // Returns a read-only view of the current list object; a later setKeywords replaces the
        // field, so a view taken earlier keeps showing the old keywords.
        return Collections.unmodifiableList(keywords);
    }

    /**
     * Builds the OpenRTB app object, adding each key only when its field is non-null or its list
     * is non-empty. For example, an App with only the name and package name set yields an object
     * with just "name" and "bundle". Nested publisher and content are serialized by their own
     * toJSON, and their exceptions propagate.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        JSONObject result = new JSONObject();

        if (name != null)
            result.put("name", name);

        if (domain != null)
            result.put("domain", domain);

        if (categories.size() != 0)
            result.put("cat", new JSONArray(categories));

        if (sectionCategories.size() != 0)
            result.put("sectioncat", new JSONArray(sectionCategories));

        if (pageCategories.size() != 0)
            result.put("pagecat", new JSONArray(pageCategories));

        if (appVersion != null)
            result.put("ver", appVersion);

        if (packageName != null)
            result.put("bundle", packageName);

        if (hasPrivacyPolicy != null)
            result.put("privacypolicy", hasPrivacyPolicy);

        if (paid != null)
            result.put("paid", paid);

        // Present only if getPublisher was called or a publisher was read from a Parcel, since
        // nothing else here assigns it.
        if (publisher != null)
            result.put("publisher", publisher.toJSON());

        if (content != null)
            result.put("content", content.toJSON());

        if (keywords.size() != 0)
            result.put("keywords", new JSONArray(keywords));

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the private Parcel constructor reads them; lists go through
     * writeList and the nested objects through writeValue so they can be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(domain);

        dest.writeList(categories);
        dest.writeList(sectionCategories);
        dest.writeList(pageCategories);

        dest.writeString(appVersion);
        dest.writeString(packageName);

        // Nullable booleans: 2 marks null
        if (hasPrivacyPolicy == null) {
            dest.writeByte((byte) (2));
        } else {
            // Non-null values become 1 or 0. Together with the 2 written for null, the reader can
            // restore all three states, so an unset flag is not turned into false after a round
            // trip.
            dest.writeByte((byte) (hasPrivacyPolicy ? 1 : 0));
        }

        if (paid == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (paid ? 1 : 0));
        }

        dest.writeValue(publisher);
        dest.writeValue(content);

        dest.writeList(keywords);
    }

    @Override
    public String toString() {
        // Shows only non-null fields; the lists start as empty lists and are replaced only by
        // non-null ones, so they appear even when empty.
        return "App [" + (name != null ? "name=" + name + ", " : "") + (domain != null ? "domain=" + domain + ", " : "")
                + (categories != null ? "categories=" + categories + ", " : "")
                + (sectionCategories != null ? "sectionCategories=" + sectionCategories + ", " : "")
                + (pageCategories != null ? "pageCategories=" + pageCategories + ", " : "")
                + (appVersion != null ? "appVersion=" + appVersion + ", " : "")
                + (packageName != null ? "packageName=" + packageName + ", " : "")
                + (hasPrivacyPolicy != null ? "hasPrivacyPolicy=" + hasPrivacyPolicy + ", " : "")
                + (paid != null ? "paid=" + paid + ", " : "")
                + (publisher != null ? "publisher=" + publisher + ", " : "")
                + (content != null ? "content=" + content + ", " : "")
                + (keywords != null ? "keywords=" + keywords : "") + "]";
    }

    @Override
    public int hashCode() {
        // Combines the same twelve fields that equals compares, using the usual multiply-by-31
        // scheme, so equal Apps give equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
        result = prime * result + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((hasPrivacyPolicy == null) ? 0 : hasPrivacyPolicy.hashCode());
        result = prime * result + ((keywords == null) ? 0 : keywords.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        result = prime * result + ((pageCategories == null) ? 0 : pageCategories.hashCode());
        result = prime * result + ((paid == null) ? 0 : paid.hashCode());
        result = prime * result + ((publisher == null) ? 0 : publisher.hashCode());
        result = prime * result + ((sectionCategories == null) ? 0 : sectionCategories.hashCode());
        return result;
    }

    /**
     * Compares all twelve fields null-safely. Lists compare by content and order, so the same
     * categories added in a different order make two Apps unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof App))
            return false;
        App other = (App) obj;
        if (appVersion == null) {
            if (other.appVersion != null)
                return false;
        } else if (!appVersion.equals(other.appVersion))
            return false;
        if (categories == null) {
            if (other.categories != null)
                return false;
        } else if (!categories.equals(other.categories))
            return false;
        if (content == null) {
            if (other.content != null)
                return false;
        } else if (!content.equals(other.content))
            return false;
        if (domain == null) {
            if (other.domain != null)
                return false;
        } else if (!domain.equals(other.domain))
            return false;
        if (hasPrivacyPolicy == null) {
            if (other.hasPrivacyPolicy != null)
                return false;
        } else if (!hasPrivacyPolicy.equals(other.hasPrivacyPolicy))
            return false;
        if (keywords == null) {
            if (other.keywords != null)
                return false;
        } else if (!keywords.equals(other.keywords))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        if (pageCategories == null) {
            if (other.pageCategories != null)
                return false;
        } else if (!pageCategories.equals(other.pageCategories))
            return false;
        if (paid == null) {
            if (other.paid != null)
                return false;
        } else if (!paid.equals(other.paid))
            return false;
        if (publisher == null) {
            if (other.publisher != null)
                return false;
        } else if (!publisher.equals(other.publisher))
            return false;
        if (sectionCategories == null) {
            if (other.sectionCategories != null)
                return false;
        } else if (!sectionCategories.equals(other.sectionCategories))
            return false;
        return true;
    }

}

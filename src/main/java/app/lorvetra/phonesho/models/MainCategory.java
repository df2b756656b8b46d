/*
 * Gson fills these fields from a category object's id, name and sub_categories keys, and the
 * getters only read them, so a missing key leaves 0 or null.
 */
package app.lorvetra.phonesho.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MainCategory {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("sub_categories")
    private List<SubCategory> subCategories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubCategory> getSubCategories() {
        return subCategories;
    }
}

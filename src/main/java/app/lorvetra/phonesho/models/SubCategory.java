/*
 * Gson fills these fields from a sub-category object's id, name, img and img_link keys; nothing
 * else sets them, so a missing key stays 0 or null.
 */
package app.lorvetra.phonesho.models;

import com.google.gson.annotations.SerializedName;

public class SubCategory {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("img")
    private String img;

    @SerializedName("img_link")
    private String imgLink;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getImgLink() {
        return imgLink;
    }
}

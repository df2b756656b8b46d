/*
 * Gson model of the endpoint's reply: an integer status, a response payload of any JSON shape, and
 * an optional extra element. The Gson in RetrofitProvider is not built to require @Expose, so all
 * three fields are filled when present.
 */
package app.lorvetra.phonesho.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseModel {

    @Expose(serialize = false)
    @SerializedName("response")
    private final JsonElement response;

    @Expose
    @SerializedName("status")
    private final Integer status;

    /**
     * null when the reply has no extra member.
     */
    @SerializedName("extra")
    private JsonElement extra;

    @Override
    public String toString() {
        // Leaves out extra.
        return "{" +
                "response=" + response +
                ", status=" + status +
                '}';
    }

    public ResponseModel(Integer status, JsonElement response) {
        this.response = response;
        this.status = status;
    }

    public JsonElement getResponse() {
        return response;
    }

    public Integer getStatus() {
        return status;
    }

    public JsonElement getExtra() {
        return extra;
    }

}

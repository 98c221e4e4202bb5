/*
 * Gson target carrying an algorithm name and a key string read from JSON.
 */
package feed.reader.app.model.crypto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MyCrypto {

    @SerializedName("algorithm")
    @Expose
    public String algorithm;
    @SerializedName("secret_key")
    @Expose
    public String secKey;
}

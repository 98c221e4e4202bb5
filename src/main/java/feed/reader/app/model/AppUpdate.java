/*
 * Gson-mapped record of update details: boolean flags, a package name and version code, a url,
 * title and message texts and a list of installers, each read from the JSON key named in its
 * annotation.
 */
package feed.reader.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppUpdate {

    @SerializedName("is_update")
    @Expose
    public boolean isUpdate;
    @SerializedName("is_cancelable")
    @Expose
    public boolean isCancelable;
    @SerializedName("is_check_installer")
    @Expose
    public boolean isCheckInstaller;
    @SerializedName("package_name")
    @Expose
    public String packageName;
    @SerializedName("version_code")
    @Expose
    public int versionCode;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("message_required")
    @Expose
    public String message_required;
    /**
     * No default is set, so this stays null when the key is absent.
     */
    @SerializedName("installers")
    @Expose
    public ArrayList<String> installers;

    @SerializedName("is_install")
    @Expose
    public boolean isInstall;
}

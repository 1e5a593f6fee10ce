/*
 * One key/value pair, added to a ProfileRecord's attribute list.
 */
package unnamed;

public class ProfileAttribute {

    public String key;
    public String value;

    public ProfileAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

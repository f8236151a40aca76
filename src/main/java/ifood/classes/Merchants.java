/*
 * A minimal merchant view with only id and name; Gson skips the other JSON keys, and the fields
 * have no setters.
 */
package ifood.classes;

/**
 * One merchant of the account, read with Gson by field name.
 */
public class Merchants {

    private String id, name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

/*
 * A plain data holder for one detail row; DetailAdapter shows its name and description.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail;

/**
 * One row of the detail list: a threat (type 1), a risk (type 2) or a requested permission
 * (type 3, with its key in permission).
 */
public class DetailItem {
    public String name;
    public String description;
    public int type;
    public String permission;
}

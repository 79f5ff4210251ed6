/*
 * Supplies the text shown on the select and close soft keys.
 */
package unnamed;

public abstract interface SoftKeyLabels {

    public String getSelectLabel();
   
    public String getCloseLabel();
}

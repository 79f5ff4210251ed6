/*
 * Node with a label, an arbitrary value and an ordered list of children, used here for list items
 * and label/value lists. The child Vector is created on the first add, and childCount and getChild
 * treat a missing list as empty. setBytes and getBytes2 store and return nothing.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode implements ByteHolder2
{
    public Object value;
    public String label;
    private Vector children;

    public TreeNode(String label, Object value)
    {
        this.label = label;
        this.value = value;
        this.children = null;
    }

    public TreeNode(int capacity)
    {
        this();
        this.children = new Vector(capacity);
    }

    /**
     * The label is the value's toString, so a null value throws NullPointerException.
     */
    public TreeNode(Object value)
    {
        this.label = value.toString();
        this.value = value;
    }

    public TreeNode(TreeNode[] nodes)
    {
        this.label = null;
        this.value = null;

        for(int i = 0; i < nodes.length; ++i)
        {
            this.addChild(nodes[i]);
        }

    }

    /**
     * The label also serves as the value.
     */
    public TreeNode(String label)
    {
        this.label = label;
        this.value = label;
    }

    public TreeNode()
    {
        this.label = null;
        this.value = null;
    }

    public void addChild(TreeNode child)
    {
        if(this.children == null)
        {
            this.children = new Vector();
        }

        this.children.addElement(child);
    }

    /**
     * Inserts at index when it falls inside the list. Otherwise, or when the list did not exist
     * yet, the child is appended at the end.
     */
    public void insertChild(TreeNode child, int index)
    {
        if(this.children == null)
        {
            this.children = new Vector();
        }
        else if(index < this.children.size())
        {
            this.children.insertElementAt(child, index);
            return;
        }

        this.children.addElement(child);
    }

    public void clearChildren()
    {
        this.children.removeAllElements();
    }

    public void removeChild(int index)
    {
        this.children.removeElementAt(index);
    }

    public int childCount()
    {
        return this.children == null ? 0 : this.children.size();
    }

    /**
     * Returns null for an index past the end instead of throwing.
     */
    public TreeNode getChild(int index)
    {
        return this.children != null && this.children.size() > index ? (TreeNode)this.children.elementAt(index) : null;
    }

    public void setBytes(byte[] data)
    {
    }

    public byte[] getBytes2()
    {
        return null;
    }
}

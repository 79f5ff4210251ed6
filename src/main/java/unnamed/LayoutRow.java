package unnamed;

/**
 * One row of a LayoutContainer layout: its cells (one per column), row height and level.
 */
public final class LayoutRow {
	public final UIComponent[] cells;
	public int height;
	public int level;

	public LayoutRow(LayoutContainer owner, int level) {
		this.cells = new UIComponent[LayoutContainer.columnsOf(owner)];
		this.height = 0;
		this.level = level;
	}
}

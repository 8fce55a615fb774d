package pelnodex;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A read-only table over rows of objects, with named and typed columns. When sortable, its row
 * sorter sorts and filters the rows.
 */
public class PelnoDexTable extends JTable {
	private DefaultTableModel _model;
	private TableRowSorter<TableModel> _sorter;
	
	public PelnoDexTable(Object[][] data, String[] columns, final Class<?>[] types, boolean sortable) {
		_model = new DefaultTableModel(data, columns) {
			@Override
			public Class<?> getColumnClass(int column) {
				// types needs one entry per column, indexed directly.
				return types[column];
			}
			
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		setModel(_model);
		// Built even when not sortable, so the getter never returns null. It is only installed
		// when sortable.
		_sorter = new TableRowSorter<TableModel>(_model);
		if (sortable) {
			setRowSorter(_sorter);
		}
	}
	
	public DefaultTableModel getPelnoDexTableModel() {
		return _model;
	}
	
	public TableRowSorter<TableModel> getPelnoDexTableSorter() {
		return _sorter;
	}
}

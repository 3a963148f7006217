// Stand-in for the afinal library's SqlInfo: an SQL string and the values bound to its ? parameters.
package net.tsz.afinal.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class SqlInfo {
	private final String sql;
	private final List<Object> bindArgs = new ArrayList<Object>();

	public SqlInfo(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public void addValue(Object value) {
		bindArgs.add(value);
	}

	public Object[] getBindArgsAsArray() {
		return bindArgs.toArray();
	}
}

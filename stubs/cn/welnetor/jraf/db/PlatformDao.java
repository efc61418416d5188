/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.db;

import cn.welnetor.jraf.conf.WelneTorConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * One JDBC connection with the settings jdbc.driver, jdbc.url, jdbc.user and jdbc.password.
 * A record is an element named after its table, one child per column; every value is bound.
 */
public class PlatformDao {

	private final Connection conn;
	private String sql;
	private List<String> bindValues = new ArrayList<String>();

	public PlatformDao() throws Exception {
		WelneTorConfig config = WelneTorConfig.getConfiguration();
		Class.forName(config.getString("jdbc.driver", "org.h2.Driver"));
		conn = DriverManager.getConnection(config.getString("jdbc.url", null), config.getString("jdbc.user", ""),
				config.getString("jdbc.password", ""));
	}

	public void beginTransaction() throws SQLException {
		conn.setAutoCommit(false);
	}

	public void commitTransaction() throws SQLException {
		conn.commit();
		conn.setAutoCommit(true);
	}

	/** Does nothing when no transaction was begun. */
	public void rollBack() {
		try {
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Rolls back what is unfinished, then closes. */
	public void releaseConnection() {
		rollBack();
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setBindValues(List<String> bindValues) {
		this.bindValues = bindValues;
	}

	private PreparedStatement prepare(String statement, List<String> values, int keys) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(statement, keys);
		for (int i = 0; i < values.size(); i++) {
			ps.setString(i + 1, values.get(i));
		}
		return ps;
	}

	public int executeTransactionSql() throws SQLException {
		try (PreparedStatement ps = prepare(sql, bindValues, Statement.NO_GENERATED_KEYS)) {
			return ps.executeUpdate();
		}
	}

	/** A Data element with a Record per row of the page (from 1), each column a child in lower case. */
	public Element executeQuerySql(int page, int pageSize) throws SQLException {
		Element data = new Element("Data");
		try (PreparedStatement ps = prepare(sql, bindValues, Statement.NO_GENERATED_KEYS);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int row = 0; row < page * pageSize && rs.next(); row++) {
				if (row < (page - 1) * pageSize) {
					continue;
				}
				Element record = new Element("Record");
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String value = rs.getString(i);
					record.addContent(new Element(meta.getColumnLabel(i).toLowerCase()).setText(value));
				}
				data.addContent(record);
			}
		}
		return data;
	}

	private Set<String> columns(String table) throws SQLException {
		Set<String> cols = new LinkedHashSet<String>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				cols.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
			}
		}
		return cols;
	}

	private String primaryKey(String table) throws SQLException {
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
			rs.next();
			return rs.getString("COLUMN_NAME").toLowerCase();
		}
	}

	/** Inserts the children of rec that are columns of its table; others are ignored. */
	public void insertOneRecord(Element rec) throws SQLException {
		insert(rec, Statement.NO_GENERATED_KEYS).close();
	}

	/** As insertOneRecord, and answers the key that the database generated. */
	public Object insertOneRecordSeqPk(Element rec) throws SQLException {
		try (PreparedStatement ps = insert(rec, Statement.RETURN_GENERATED_KEYS); ResultSet keys = ps.getGeneratedKeys()) {
			keys.next();
			return keys.getString(1);
		}
	}

	private PreparedStatement insert(Element rec, int keys) throws SQLException {
		Set<String> cols = columns(rec.getName());
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		StringBuilder marks = new StringBuilder();
		for (Object o : rec.getChildren()) {
			Element child = (Element) o;
			if (cols.contains(child.getName().toLowerCase())) {
				names.add(child.getName());
				values.add(child.getText());
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
		}
		PreparedStatement ps = prepare("insert into " + rec.getName() + " (" + String.join(",", names) + ") values ("
				+ marks + ")", values, keys);
		ps.executeUpdate();
		return ps;
	}

	/** Sets the columns present in rec, by the table's primary key. */
	public int updateOneRecord(Element rec) throws SQLException {
		Set<String> cols = columns(rec.getName());
		String key = primaryKey(rec.getName());
		StringBuilder sets = new StringBuilder();
		List<String> values = new ArrayList<String>();
		for (Object o : rec.getChildren()) {
			Element child = (Element) o;
			String name = child.getName().toLowerCase();
			if (cols.contains(name) && !name.equals(key)) {
				sets.append(sets.length() == 0 ? "" : ",").append(name).append("=?");
				values.add(child.getText());
			}
		}
		values.add(rec.getChildText(key));
		try (PreparedStatement ps = prepare("update " + rec.getName() + " set " + sets + " where " + key + "=?", values,
				Statement.NO_GENERATED_KEYS)) {
			return ps.executeUpdate();
		}
	}
}

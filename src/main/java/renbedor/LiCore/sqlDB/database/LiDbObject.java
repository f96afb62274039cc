package renbedor.LiCore.sqlDB.database;

import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A table description that a data class's createDB() fills: "LiClassName" names the class, and
 * each field maps to its column type and default value, in column order.
 */
public class LiDbObject extends LiJSONObject {

	public void put(LiField field, String type, Object defaultValue) throws LiJSONException {
		LiJSONObject column = new LiJSONObject();
		column.put("type", type);
		column.put("default", defaultValue);
		put(field, column);
	}
}

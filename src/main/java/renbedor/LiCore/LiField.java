package renbedor.LiCore;

/**
 * Implemented by the LiField* enums: their constants name the fields of a data class, the keys of
 * its JSON representation and the columns of its table.
 */
public interface LiField {
}

// Stand-in for the host platform's view field stored as a table column.
package com.e1c.g5.datalayer.views;

public interface ITableField extends IField {
}

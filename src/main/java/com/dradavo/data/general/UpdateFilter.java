/*
 * Raw SQL pieces for DbTable.update: the SET list and a where clause, both pasted in verbatim; a
 * blank where updates every row.
 */
package com.dradavo.data.general;

public class UpdateFilter {
    private String whereString;
    /** SQL SET 列表，如 "I_GDZT = 1" */
    private String setFields;

    public String getWhereString() {
        return whereString;
    }

    public void setWhereString(String whereString) {
        this.whereString = whereString;
    }

    public String getSetFields() {
        return setFields;
    }

    public void setSetFields(String setFields) {
        this.setFields = setFields;
    }
}

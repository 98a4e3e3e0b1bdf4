/*
 * A RowBase with Object as its type argument and no members of its own.
 */
package com.dradavo.data.general;

public class GISRow extends RowBase<Object> {
    private static final long serialVersionUID = 1L;
}

/*
 * Which ITable method started a select; passed to every interceptor.
 */
package com.dradavo.data.interceptor;

public enum DbSelectType {
    PageSelect, DataTable, EntityList
}

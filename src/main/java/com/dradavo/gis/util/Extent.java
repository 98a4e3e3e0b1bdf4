/*
 * Mutable rectangle given by its minimum and maximum X and Y. The setters do not check that each
 * minimum stays below its maximum, and an unset instance is the zero rectangle at the origin.
 */
package com.dradavo.gis.util;

/**
 * 矩形范围
 */
public class Extent {
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }
}

/*
 * Turns three accelerometer axis readings into an orientation label by checking, in a fixed order,
 * whether x, then y, then z is strictly the largest or strictly the smallest. It returns null when
 * no test matches, such as when all three are equal.
 */
package com.quavarel.companion;

public class AccelCalc {

    public static String calcOrientation(int xValue, int yValue, int zValue) {
        String orientation = null;

        // The first matching test wins. For example, x=2, y=2, z=1 fails every x and y test
        // because of the tie, then matches the z-smallest test, giving "Facing Down".
        if(xValue > yValue && xValue > zValue) {
            orientation = "Upside Down";
        } else if(xValue < yValue && xValue < zValue) {
            orientation = "Standing Upright";
        } else if(yValue > xValue && yValue > zValue) {
            orientation = "On Left Side";
        } else if(yValue < xValue && yValue < zValue) {
            orientation = "On Right Side";
        } else if(zValue > xValue && zValue > yValue) {
            orientation = "Facing Up";
        } else if(zValue < xValue && zValue < yValue) {
            orientation = "Facing Down";
        }
        return orientation;
    }
}

/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.quavarel.companion;

public class BLEService {
}

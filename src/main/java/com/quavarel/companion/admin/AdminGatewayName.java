/*
 * One gateway: its name, whether it is active and whether it is on.
 */
package com.quavarel.companion.admin;

public class AdminGatewayName {
    private String name;
    private boolean active, on;

    public AdminGatewayName(String name, boolean active, boolean on) {
        this.name = name;
        this.active = active;
        this.on = on;
    }

    public String getName() { return name; }

    public boolean getActive() { return active; }

    public boolean getOn() { return on; }
}

/*
 * Holds the reason, the admin and the remaining time of one ban as three strings, fixed at
 * construction, and returns each unchanged from its getter.
 */
package org.talmero.discordbansn.Managers;

public class BanInfo {
    private final String reason;
    private final String admin;
    private final String timeLeft;

    public BanInfo(String reason, String admin, String timeLeft) {
        this.reason = reason;
        this.admin = admin;
        this.timeLeft = timeLeft;
    }

    public String getReason() {
        return reason;
    }

    public String getAdmin() {
        return admin;
    }

    public String getTimeLeft() {
        return timeLeft;
    }
}

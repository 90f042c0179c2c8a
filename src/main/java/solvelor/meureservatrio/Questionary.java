package solvelor.meureservatrio;

/**
 * The welcome survey's answers, stored under "questionaries/<device id>": how the app was found,
 * an optional e-mail, the user's role, a suggestion, when it was sent (epoch milliseconds), the
 * device and the app's version.
 */
public class Questionary {
    private String how;
    private String email;
    private String degree;
    private String suggestion;
    private Long time;
    private String deviceId;
    private String version;

    public Questionary(String how, String email, String degree, String suggestion, Long time, String deviceId, String version) {
        this.how = how;
        this.email = email;
        this.degree = degree;
        this.suggestion = suggestion;
        this.time = time;
        this.deviceId = deviceId;
        this.version = version;
    }

    public String getHow() {
        return how;
    }

    public String getEmail() {
        return email;
    }

    public String getDegree() {
        return degree;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public Long getTime() {
        return time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getVersion() {
        return version;
    }
}

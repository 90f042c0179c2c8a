package solvelor.meureservatrio;

/**
 * One usage event, pushed under "activities": what was done, in which module, when
 * ("dd-MM-yyyy HH:mm") and on which device. The getters are what the database stores.
 */
public class Report {
    private String action;
    private String module;
    private String date;
    private String deviceId;

    public Report(String action, String module, String date, String deviceId) {
        this.action = action;
        this.module = module;
        this.date = date;
        this.deviceId = deviceId;
    }

    public String getAction() {
        return action;
    }

    public String getModule() {
        return module;
    }

    public String getDate() {
        return date;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

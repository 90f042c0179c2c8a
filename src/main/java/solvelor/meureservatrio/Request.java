package solvelor.meureservatrio;

/**
 * A contact request for an engineer, stored under "requests/<key>" with its own key. answered
 * starts false; date is the creation time in epoch milliseconds.
 */
public class Request {
    private String name;
    private String email;
    private String phone;
    private String details;
    private boolean answered;
    private long date;
    private String key;

    public Request(String name, String email, String phone, String details, boolean answered, long date, String key) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.details = details;
        this.answered = answered;
        this.date = date;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDetails() {
        return details;
    }

    public boolean isAnswered() {
        return answered;
    }

    public long getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }
}

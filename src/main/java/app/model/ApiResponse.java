package app.model;

/**
 * What every server answer carries: its result code and whether it held the expected data.
 */
public class ApiResponse {
    private String result = "";
    private boolean valid;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}

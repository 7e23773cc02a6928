/*
 * Stand-in for the HR platform's HisResponse: the answer of a history-model service, an outcome
 * code (EnumResponseCode), a message and the data.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;
    private final String message;
    private final T data;

    public HisResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

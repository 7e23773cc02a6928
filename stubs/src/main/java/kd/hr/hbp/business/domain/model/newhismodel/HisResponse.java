/*
 * Stand-in for the host platform's HisResponse: the answer of a history-model service, an outcome
 * code (EnumResponseCode) and the data.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;
    private final T data;

    public HisResponse(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}

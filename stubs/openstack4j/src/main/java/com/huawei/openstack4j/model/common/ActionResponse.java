// Stand-in for the cloud SDK: the result of an action without a body, as an HTTP-style status code.
package com.huawei.openstack4j.model.common;

public class ActionResponse {

    private final int code;

    public ActionResponse(int code) {
        this.code = code;
    }

    /**
     * 200 on success; otherwise the refusal, e.g. 404 for an unknown id or 400 for a request the cloud rejects.
     */
    public int getCode() {
        return code;
    }
}

package com.obvefen.forms.oemapi;

/**
 * What a {@link CustomHttpHeaderProvider} is told about a service call made from a form or flow
 * rule: who makes it, for which form/flow type, and the custom header parameter set on the
 * instance (_obvefen.custom.http.header.param). Any of them may be null.
 */
public class ServiceCallMetadata {

    private String subjectId;
    private String typeId;
    private String customHttpHeaderParam;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getCustomHttpHeaderParam() {
        return customHttpHeaderParam;
    }

    public void setCustomHttpHeaderParam(String customHttpHeaderParam) {
        this.customHttpHeaderParam = customHttpHeaderParam;
    }
}

/*
 * Returns as JSON the list of search fields for one type, taken from the submission search DAO.
 * The request's tenant id is passed separately from a key combining the type id, application id
 * and user id. The fieldsType parameter chooses between predicate, data and projection fields.
 */
package com.galranex.forms.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvefen.forms.insight.client.SearchFieldType;
import com.obvefen.forms.insight.client.SubmissionSearchDAO;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TypeFieldsResource extends ResourceBean {
    public static final Logger LOGGER = LoggerFactory.getLogger(TypeFieldsResource.class);
    /**
     * Both collaborators are injected after construction and read only when a request arrives,
     * never in the constructor.
     */
    @Autowired
    private ObjectMapper jsonMapper;
    @Autowired
    private SubmissionSearchDAO submissionSearchDAO;

    /**
     * typeIdAttribute names the request attribute that holds the type id.
     */
    public TypeFieldsResource(final String typeIdAttribute) {
        this.handle("GET", new Handler() {
                @Override
                public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                    User u= (User ) request.getAttribute("com.galranex.forms.user.User");
                    Application app= (Application ) request.getAttribute("com.galranex.forms.user.Application");
                    Tenant t= (Tenant ) request.getAttribute("com.galranex.forms.user.Tenant");
                    String typeId = (String)request.getAttribute(typeIdAttribute);
                    String fieldsType = request.getParameter("fieldsType");
                    List<SearchFieldType> fields;
                    // Case-insensitive: "predicate" gives predicate fields, "predicateData" gives
                    // data fields, and any other value, including none, gives projection fields.
                    if("predicate".equalsIgnoreCase(fieldsType)) {
                        // The key joins type, app and user ids with "!", for example type "order",
                        // app "shop", user "ann" gives "order!shop!ann".
                        fields = submissionSearchDAO.predicateFields(t.getId(), typeId+"!"+app.getId()+"!"+u.getId());
                    } else if("predicateData".equalsIgnoreCase(fieldsType)) {
                        fields = submissionSearchDAO.dataFields(t.getId(), typeId+"!"+app.getId()+"!"+u.getId());
                    } else {
                        fields = submissionSearchDAO.projectionFields(t.getId(), typeId+"!"+app.getId()+"!"+u.getId());
                    }
                    response.setContentType("text/json; charset=utf-8");
                    // The whole field list is serialized into a single byte array before writing.
                    response.getOutputStream().write(jsonMapper.writeValueAsBytes(fields));
                }
        });
    }
}

package com.obvefen.billing;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.ServletRegistrationBean;

/**
 * Stand-in for the billing service (the Freshbooks connector), written for this project: the real
 * service cannot be had here. Served by the program itself at /obvefen/freshbooks/*, where
 * obvefen.freshbooks.service.url points by default (registered through META-INF/spring.factories),
 * it answers every billing operation (POST /client, /recurring, PUT /recurring ...) as not paid:
 * rs_status and overallstatus "failed", with an rs_error. CloudBuyNowResource thus reports a
 * refused operation (422, licence not upgraded), CloudAutobillResource a failed autobill run.
 */
public class FreshbooksStandIn extends ServletRegistrationBean {

    public static final String REFUSAL = "{\"rs_status\":\"failed\",\"overallstatus\":\"failed\","
            + "\"rs_error\":\"Not paid: the billing service is a stand-in that refuses every operation\"}";

    public FreshbooksStandIn() {
        super(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().print(REFUSAL);
            }
        }, "/freshbooks/*");
        setName("freshbooksStandIn");
    }
}

// Stand-in for the portal's email service (host side): logs the template, recipients and model, sends nothing.
package com.vmops.internal.service;

import com.vmops.model.User;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class EmailService {

    private static Logger logger = Logger.getLogger(EmailService.class);

    public enum EmailTemplate {
        INTERNAL_APPROVAL, TENANT_ADMIN_APPROVAL
    }

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, String[] to, String[] cc) {
        logger.info("Email " + template + " to " + Arrays.toString(to) + (cc == null ? "" : " cc " + Arrays.toString(cc))
                + ": " + model);
    }

    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User to) {
        sendSupportEmail(template, model, new String[] { to.getUsername() }, null);
    }
}
